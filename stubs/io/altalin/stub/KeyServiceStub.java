/*
 * Stand-in for the auth and key services that AltalinClient calls, for the tests and the example;
 * not part of the library. One loopback port serves both authUrl (/authenticate, /token) and apiUrl
 * (/createdatakey, /unsealdatakey, /resealdatakey). Sign-in is a plain stand-in for the customer's
 * own: it reads the JWT's sub claim and checks no signature. The key service does the real work:
 * data keys are sealed with their receivers under the stand-in's own AES-GCM key.
 */
package io.altalin.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Auth and key service stand-in on one loopback port.
 */
public class KeyServiceStub {
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final int IV_LENGTH = 12;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
	private final AtomicInteger tokenRequests = new AtomicInteger();
	private final long refreshTokenSeconds;
	private final long accessTokenSeconds;
	private final SecretKeySpec sealingKey;
	private HttpServer server;

	/**
	 * @param refreshTokenSeconds  lifetime of the refresh tokens issued.
	 * @param accessTokenSeconds  lifetime of the access tokens issued.
	 */
	public KeyServiceStub(final long refreshTokenSeconds, final long accessTokenSeconds) {
		this.refreshTokenSeconds = refreshTokenSeconds;
		this.accessTokenSeconds = accessTokenSeconds;
		this.sealingKey = new SecretKeySpec(randomBytes(32), "AES");
	}

	/**
	 * Starts the stand-in on port 8090 or the port given as the first argument.
	 */
	public static void main(final String[] args) throws IOException {
		final String url = new KeyServiceStub(24 * 3600, 3600).start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Key and auth service stand-in listening on " + url);
	}

	/**
	 * @param port  to listen on, 0 for a free one.
	 * @return the base URL, both apiUrl and authUrl.
	 */
	public String start(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/**
	 * Stops listening.
	 */
	public void stop() {
		server.stop(0);
	}

	/**
	 * @return how many /token requests came in.
	 */
	public int getTokenRequests() {
		return tokenRequests.get();
	}

	/**
	 * The customer's sign-in stand-in.
	 * 
	 * @param userId  the sub claim.
	 * @return an unsigned JWT for the user.
	 */
	public static String unsignedJwt(final String userId) {
		final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		final String header = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
		final String payload = OBJECT_MAPPER.createObjectNode().put("sub", userId).toString();
		return header + "." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
	}

	private void handle(final HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] reply;
		try {
			reply = OBJECT_MAPPER.writeValueAsBytes(answer(exchange));
		} catch (final Rejected e) {
			status = e.status;
			reply = OBJECT_MAPPER.writeValueAsBytes(Collections.singletonMap("error", e.getMessage()));
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, reply.length);
		try (final OutputStream body = exchange.getResponseBody()) {
			body.write(reply);
		}
	}

	private Map<String, Object> answer(final HttpExchange exchange) {
		switch (exchange.getRequestURI().getPath()) {
		case "/authenticate":
			return grant(refreshTokens, "refresh_token", subject(bearer(exchange)), refreshTokenSeconds);
		case "/token":
			tokenRequests.incrementAndGet();
			return grant(accessTokens, "access_token", holder(refreshTokens, bearer(exchange)), accessTokenSeconds);
		case "/createdatakey": {
			holder(accessTokens, bearer(exchange));
			final byte[] dataKey = randomBytes(32);
			final Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("plaintext_data_key", Base64.getEncoder().encodeToString(dataKey));
			reply.put("sealed_data_key", seal(dataKey, receivers(body(exchange))));
			return reply;
		}
		case "/unsealdatakey": {
			final String user = holder(accessTokens, bearer(exchange));
			final byte[] dataKey = unseal(user, body(exchange));
			return Collections.singletonMap("plaintext_data_key", Base64.getEncoder().encodeToString(dataKey));
		}
		case "/resealdatakey": {
			final String user = holder(accessTokens, bearer(exchange));
			final JsonNode request = body(exchange);
			return Collections.singletonMap("sealed_data_key", seal(unseal(user, request), receivers(request)));
		}
		default:
			throw new Rejected(404, "unknown path");
		}
	}

	private static String bearer(final HttpExchange exchange) {
		final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			throw new Rejected(401, "no bearer token");
		}
		return authorization.substring("Bearer ".length());
	}

	private static JsonNode body(final HttpExchange exchange) {
		try {
			return OBJECT_MAPPER.readTree(exchange.getRequestBody());
		} catch (final IOException e) {
			throw new Rejected(400, "malformed JSON");
		}
	}

	private static String subject(final String jwt) {
		try {
			final JsonNode sub = OBJECT_MAPPER.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1])).path("sub");
			if (sub.isTextual() && !sub.asText().isEmpty()) {
				return sub.asText();
			}
		} catch (final IOException | RuntimeException e) {
			// falls through to the rejection below
		}
		throw new Rejected(401, "no readable sub claim");
	}

	private Map<String, Object> grant(final Map<String, Grant> tokens, final String name, final String user, final long seconds) {
		final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32));
		final long expiresAt = Instant.now().getEpochSecond() + seconds;
		tokens.put(token, new Grant(user, expiresAt));
		final Map<String, Object> reply = new LinkedHashMap<>();
		reply.put(name, token);
		reply.put("expires_at", expiresAt);
		return reply;
	}

	private static String holder(final Map<String, Grant> tokens, final String token) {
		final Grant grant = tokens.get(token);
		if (grant == null || grant.expiresAt <= Instant.now().getEpochSecond()) {
			throw new Rejected(401, "unknown or expired token");
		}
		return grant.user;
	}

	private static List<String> receivers(final JsonNode request) {
		final List<String> receivers = new ArrayList<>();
		request.path("receiver_ids").forEach(receiver -> receivers.add(receiver.asText()));
		if (receivers.isEmpty()) {
			throw new Rejected(400, "no receivers");
		}
		return receivers;
	}

	/**
	 * Seals the data key and its receivers into an opaque string: base64 of IV + AES-GCM ciphertext.
	 */
	private String seal(final byte[] dataKey, final List<String> receivers) {
		final Map<String, Object> sealed = new LinkedHashMap<>();
		sealed.put("key", Base64.getEncoder().encodeToString(dataKey));
		sealed.put("receivers", receivers);
		try {
			final byte[] iv = randomBytes(IV_LENGTH);
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, sealingKey, new GCMParameterSpec(128, iv));
			final byte[] ciphertext = cipher.doFinal(OBJECT_MAPPER.writeValueAsBytes(sealed));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + ciphertext.length).put(iv).put(ciphertext).array());
		} catch (final GeneralSecurityException | IOException e) {
			throw new IllegalStateException("sealing failed", e);
		}
	}

	/**
	 * Opens the request's sealed key envelope for the user, who must be one of its receivers.
	 */
	private byte[] unseal(final String user, final JsonNode request) {
		final JsonNode sealed;
		try {
			final byte[] opaque = Base64.getDecoder().decode(request.path("sealed_data_key").path("sealed_data_key").asText());
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, sealingKey, new GCMParameterSpec(128, opaque, 0, IV_LENGTH));
			sealed = OBJECT_MAPPER.readTree(cipher.doFinal(opaque, IV_LENGTH, opaque.length - IV_LENGTH));
		} catch (final GeneralSecurityException | IOException | RuntimeException e) {
			throw new Rejected(400, "sealed data key does not open");
		}
		for (final JsonNode receiver : sealed.path("receivers")) {
			if (receiver.asText().equals(user)) {
				return Base64.getDecoder().decode(sealed.path("key").asText());
			}
		}
		throw new Rejected(403, "not a receiver");
	}

	private byte[] randomBytes(final int length) {
		final byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	private static final class Grant {
		private final String user;
		private final long expiresAt;

		private Grant(final String user, final long expiresAt) {
			this.user = user;
			this.expiresAt = expiresAt;
		}
	}

	private static final class Rejected extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int status;

		private Rejected(final int status, final String message) {
			super(message);
			this.status = status;
		}
	}
}
