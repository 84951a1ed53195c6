/*
 * Tests AltalinClient against one KeyServiceStub that is started on a free loopback port before
 * all tests and stopped after them, so all tests share its tokens and its /token counter. Each
 * client gets the stub's single URL for both service URLs, and an unsigned JWT names the user. The
 * stub really seals data keys to receiver lists and returns HTTP errors, which the tests expect to
 * see as AltalinApiException messages carrying the status.
 */
package io.altalin.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.altalin.stub.KeyServiceStub;

/**
 * Runs each job of AltalinClient against the key and auth service stand-in.
 */
class AltalinClientTest {
	private static final byte[] TEXT = "hallo welt".getBytes(StandardCharsets.UTF_8);

	private static KeyServiceStub stub;
	private static String url;

	@BeforeAll
	static void startStub() throws Exception {
		// Both lifetimes are 3600 seconds, so no token issued here expires during a test.
		stub = new KeyServiceStub(3600, 3600);
		// Port 0 lets the system pick a free port, and the returned URL carries the port actually
		// bound.
		url = stub.start(0);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	private static AltalinClient client(final String baseUrl, final String user) {
		return new AltalinClient(baseUrl, baseUrl, "http://localhost", () -> KeyServiceStub.unsignedJwt(user));
	}

	/**
	 * Each call of the token function is one sign-in, so signIns counts them; every sign-in is for
	 * alice.
	 */
	private static AltalinClient countingSignIns(final String baseUrl, final AtomicInteger signIns) {
		return new AltalinClient(baseUrl, baseUrl, "http://localhost", () -> {
			signIns.incrementAndGet();
			return KeyServiceStub.unsignedJwt("alice");
		});
	}

	@Test
	void encryptThenDecryptByEachReceiverOnly() {
		final AltalinEnvelope envelope = client(url, "alice").encrypt(TEXT, "alice", "bob");

		assertArrayEquals(TEXT, client(url, "alice").decrypt(envelope));
		assertArrayEquals(TEXT, client(url, "bob").decrypt(envelope));
		// The stub's unseal finds carol in none of the sealed receivers and answers 403.
		final AltalinApiException e = assertThrows(AltalinApiException.class, () -> client(url, "carol").decrypt(envelope));
		assertTrue(e.getMessage().contains("403"), e.getMessage());
	}

	@Test
	void encryptRawThenDecryptRawWithOwnHttpClient() throws Exception {
		try (final CloseableHttpClient httpClient = HttpClients.createDefault()) {
			final AltalinClient client = new AltalinClient(url, url, "http://localhost", () -> KeyServiceStub.unsignedJwt("alice"), httpClient);
			final AltalinRawEnvelope envelope = client.encryptRaw(TEXT, "alice");

			assertArrayEquals(TEXT, client.decryptRaw(envelope));
		}
	}

	@Test
	void resealLetsAddedReceiverDecrypt() {
		final AltalinClient alice = client(url, "alice");
		final AltalinEnvelope envelope = alice.encrypt(TEXT, "alice");

		// The stub unseals the key for alice, who must be a receiver, and seals it again to the
		// new list; the old ciphertext is then paired with the new key envelope.
		final AltalinSealedKeyEnvelope resealed = alice.reseal(envelope.getKeyEnvelope(), "alice", "bob");

		assertArrayEquals(TEXT, client(url, "bob").decrypt(new AltalinEnvelope(envelope.getCiphertext(), resealed)));
	}

	@Test
	void tokensAreReusedWhileValidAndLogoutSignsInAgain() {
		final AtomicInteger signIns = new AtomicInteger();
		final AltalinClient client = countingSignIns(url, signIns);
		// The stub is shared with the other tests, so its count is read first and compared as a
		// difference.
		final int tokenRequests = stub.getTokenRequests();

		client.encrypt(TEXT, "alice");
		client.encrypt(TEXT, "alice");
		assertEquals(1, signIns.get());
		// The second encrypt reused both tokens, so there was one sign-in and one /token call.
		assertEquals(tokenRequests + 1, stub.getTokenRequests());

		client.logout();
		client.encrypt(TEXT, "alice");
		assertEquals(2, signIns.get());
	}

	@Test
	void tokensExpiringWithinFiveMinutesAreFetchedAnew() throws Exception {
		// Refresh tokens live 3600 seconds and access tokens 60.
		final KeyServiceStub accessShortLived = new KeyServiceStub(3600, 60);
		final KeyServiceStub bothShortLived = new KeyServiceStub(60, 60);
		try {
			final AtomicInteger signIns = new AtomicInteger();
			final AltalinClient accessExpiring = countingSignIns(accessShortLived.start(0), signIns);
			accessExpiring.encrypt(TEXT, "alice");
			accessExpiring.encrypt(TEXT, "alice");
			// The 60-second access token counts as expiring, so the second encrypt fetched a new
			// one, which makes 2 /token calls, while the 3600-second refresh token spared a second
			// sign-in.
			assertEquals(2, accessShortLived.getTokenRequests());
			assertEquals(1, signIns.get());

			final AltalinClient bothExpiring = countingSignIns(bothShortLived.start(0), signIns);
			bothExpiring.encrypt(TEXT, "alice");
			bothExpiring.encrypt(TEXT, "alice");
			// signIns is shared by both clients: 1 from the first plus 2 here, because a refresh
			// token that lives 60 seconds is fetched anew as well.
			assertEquals(3, signIns.get());
		} finally {
			accessShortLived.stop();
			bothShortLived.stop();
		}
	}

	@Test
	void withoutTokenFuncCallsAreNotAuthenticated() {
		final AltalinException e = assertThrows(AltalinException.class, () -> new AltalinClient(url, url, "http://localhost", null).encrypt(TEXT, "alice"));
		assertEquals("not authenticated", e.getMessage());
	}

	@Test
	void olderNamesJoinTheClient() {
		final CustomerJwtSupplier supplier = () -> KeyServiceStub.unsignedJwt("alice");
		final AltalinClient client = new AltalinClient(url, url, "http://localhost", supplier);
		final AltalinEnvelope envelope = client.encrypt(TEXT, "alice");

		assertArrayEquals(TEXT, client.decrypt(new Encrypted(envelope.getCiphertext(), envelope.getKeyEnvelope())));
	}

	@Test
	void rejectedRequestsAndAlteredDataFail() {
		// With no receiver_ids, the stub's receivers check answers 400.
		final AltalinApiException noReceivers = assertThrows(AltalinApiException.class, () -> client(url, "alice").encrypt(TEXT));
		assertTrue(noReceivers.getMessage().contains("400"), noReceivers.getMessage());

		// "not-a-jwt" has no second dot-separated part, so the stub cannot read a sub claim and
		// answers 401.
		final AltalinClient rejected = new AltalinClient(url, url, "http://localhost", () -> "not-a-jwt");
		final AltalinApiException badJwt = assertThrows(AltalinApiException.class, () -> rejected.encrypt(TEXT, "alice"));
		assertTrue(badJwt.getMessage().contains("401"), badJwt.getMessage());

		final AltalinClient alice = client(url, "alice");
		final AltalinRawEnvelope envelope = alice.encryptRaw(TEXT, "alice");
		// Flipping the lowest bit of the last ciphertext byte must make decryptRaw throw rather
		// than return altered text.
		envelope.getCiphertext()[envelope.getCiphertext().length - 1] ^= 1;
		assertThrows(AltalinCryptoException.class, () -> alice.decryptRaw(envelope));
	}

	@Test
	void envelopeReadBackFromJsonDecrypts() throws Exception {
		final AltalinClient alice = client(url, "alice");
		final ObjectMapper objectMapper = new ObjectMapper();
		// The envelope must survive a JSON round trip through Jackson and still decrypt.
		final String json = objectMapper.writeValueAsString(alice.encrypt(TEXT, "alice"));

		assertArrayEquals(TEXT, alice.decrypt(objectMapper.readValue(json, AltalinEnvelope.class)));
	}
}
