package io.altalin.sdk;

import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Altalin client.
 * 
 * Use the create data key resource to receive a plaintext data key and a copy
 * that is sealed with the given receiverIds. A sealed data key can be resealed
 * to a new set of receivers with reseal.
 * 
 * An example to encrypt a file:
 *
 * <pre>
 * {@code
 * TokenFunc tokenFunc = () -> {
 *	 // return fresh JWT from customer
 *	 return "JWT";
 * };
 *
 * AltalinClient altalinClient = new AltalinClient("API_URL", "AUTH_URL", "ORIGIN", tokenFunc);
 * AltalinEnvelope envelope = altalinClient.encrypt("hallo welt".getBytes(), "userA", "userB");
 * 
 * 
 * byte[] plaintext = altalinClient.decrypt(envelope);
 *
 * assert(Arrays.equals("hallo welt".getBytes(), plaintext));
 * }
 * </pre>
 */
public class AltalinClient {
	private final AltalinAESGCMCrypto cryptoHelper = new AltalinAESGCMCrypto();
	private final AltalinApiClient altalinApiClient;
	private final TokenFunc tokenFunc;

	/**
	 * The cached tokens are read and replaced only inside synchronized methods of this instance.
	 */
	private RefreshToken refreshToken;
	private AccessToken accessToken;
	
	public AltalinClient(final String apiUrl, final String authUrl, final String origin, final TokenFunc tokenFunc) {
		this.altalinApiClient = new AltalinApiClient(apiUrl, authUrl, origin);
		this.tokenFunc = tokenFunc;
	}
	
	public AltalinClient(final String apiUrl, final String authUrl, final String origin, final TokenFunc tokenFunc, final CloseableHttpClient httpClient) {
		this.altalinApiClient = new AltalinApiClient(apiUrl, authUrl, origin, httpClient);
		this.tokenFunc = tokenFunc;
	}
	
	/**
	 * Deletes all cached tokens.
	 * 
	 * It is also safe to call this function while other altalin requests are running.
	 */
	public synchronized void logout() {
		// Both tokens are cleared under the same lock as the token getters, so a concurrent
		// refresh completes either before or after this. The next request authenticates again via
		// tokenFunc, or fails with "not authenticated" if tokenFunc is null.
		this.accessToken = null;
		this.refreshToken = null;
	}

	/**
	 * Encrypts the plaintext with the Altalin service.
	 * 
	 * @param plaintext  will be encrypted with a new data encryption key from Altalin.
	 * @param receiverIds  the receiver will be able to decrypt the data again.
	 * @return the Altalin envelope.
	 * @throws AltalinApiException  if the communication with the altalin API does fail.
	 * @throws AltalinCryptoException  if the encryption does fail.
	 * @throws AltalinException  if the client encounters to an unexpected state.
	 */
	public AltalinEnvelope encrypt(final byte[] plaintext, final String... receiverIds) throws AltalinApiException, AltalinCryptoException, AltalinException {
		final AltalinRawEnvelope rawEnvelope = encryptRaw(plaintext, receiverIds); 
		return new AltalinEnvelope(Base64.getEncoder().encodeToString(rawEnvelope.getCiphertext()), rawEnvelope.getKeyEnvelope()); 
	}
	
	/**
	 * Encrypts the plaintext with the Altalin service.
	 * 
	 * @param plaintext  will be encrypted with a new data encryption key from Altalin.
	 * @param receiverIds  the receiver will be able to decrypt the data again.
	 * @return the raw Altalin envelope.
	 * @throws AltalinApiException  if the communication with the altalin API does fail.
	 * @throws AltalinCryptoException  if the encryption does fail.
	 * @throws AltalinException  if the client encounters to an unexpected state.
	 */
	public AltalinRawEnvelope encryptRaw(final byte[] plaintext, final String... receiverIds) throws AltalinApiException, AltalinCryptoException, AltalinException {
		try {
			// Every call creates a new data key on the API before any local work, so one
			// encryption always costs one createDataKey request.
			final PlaintextDataKeyAndSealedDataKey plaintextDataKeyAndSealedDataKey = altalinApiClient.createDataKey(accessToken(false), receiverIds);

			final byte[] ciphertext = cryptoHelper.encrypt(Base64.getDecoder().decode(plaintextDataKeyAndSealedDataKey.getPlaintextDataKey()), plaintext);

			return new AltalinRawEnvelope(ciphertext, new AltalinSealedKeyEnvelope(plaintextDataKeyAndSealedDataKey));
		} catch(IllegalArgumentException e) {
			throw new AltalinException("Invalid base64 data key: " + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts the ciphertext by Altalin.
	 * 
	 * @param envelope  with the base64 encoded ciphertext and the sealed key envelope.
	 * @return the plaintext.
	 * @throws AltalinApiException  if the communication with the altalin API does fail.
	 * @throws AltalinCryptoException  if the decryption does fail.
	 * @throws AltalinException  if the client encounters to an unexpected state.
	 */
	public byte[] decrypt(final AltalinEnvelope envelope) throws AltalinApiException, AltalinCryptoException, AltalinException {
		// This decode runs outside decryptRaw's try, so invalid base64 here throws
		// IllegalArgumentException rather than AltalinException.
		final AltalinRawEnvelope rawEnvelope = new AltalinRawEnvelope(Base64.getDecoder().decode(envelope.getCiphertext()), envelope.getKeyEnvelope());
		return decryptRaw(rawEnvelope);
	}
	
	/**
	 * Decrypts the ciphertext by Altalin.
	 * 
	 * @param envelope  with the raw ciphertext and the sealed key envelope.
	 * @return the plaintext.
	 * @throws AltalinApiException  if the communication with the altalin API does fail.
	 * @throws AltalinCryptoException  if the decryption does fail.
	 * @throws AltalinException  if the client encounters to an unexpected state.
	 */
	public byte[] decryptRaw(final AltalinRawEnvelope envelope) throws AltalinApiException, AltalinCryptoException, AltalinException {
		try {
			final String dataKey = altalinApiClient.unsealDataKey(accessToken(false), envelope.getKeyEnvelope());

			// The catch below also receives the IllegalArgumentException for a ciphertext shorter
			// than the IV, so that case is reported as invalid base64 data.
			return cryptoHelper.decrypt(Base64.getDecoder().decode(dataKey), envelope.getCiphertext());
		} catch(IllegalArgumentException e) {
			throw new AltalinException("Invalid base64 data: " + e.getMessage(), e);
		}
	}

	/**
	 * Reseals a sealed data key to a new set of receivers.
	 * 
	 * @param sealedKeyEnvelope  that will be resealed.
	 * @param receiverIds  that can decrypt the sealed key.
	 * @return a resealed envelope.
	 * @throws AltalinApiException  if the communication with the altalin API does fail.
	 * @throws AltalinException  if the client encounters to an unexpected state.
	 */	
	public AltalinSealedKeyEnvelope reseal(final AltalinSealedKeyEnvelope sealedKeyEnvelope, final String... receiverIds) throws AltalinApiException, AltalinException {
		return altalinApiClient.resealDataKey(accessToken(false), sealedKeyEnvelope, receiverIds);
	}

	private synchronized RefreshToken refreshToken() throws AltalinApiException {
		// With a tokenFunc, a new refresh token is fetched when none is cached or the cached one
		// expires within 5 minutes. Without one, only a cached refresh token can be used.
		if (tokenFunc != null && (refreshToken == null || refreshToken.willBeExpiredWithin(5, ChronoUnit.MINUTES))) {
			refreshToken = altalinApiClient.authenticate(tokenFunc.getCustomerJWT());
		}

		// Reached when no token could be obtained, for example after logout with a null tokenFunc.
		if (refreshToken == null) {
			throw new AltalinException("not authenticated");
		}

		return refreshToken;
	}

	private synchronized AccessToken accessToken(final boolean forceRefresh) throws AltalinApiException {
		// This uses the same 5-minute margin as the refresh token. The HTTP calls run while
		// holding this object's lock, so concurrent callers wait and then reuse the new token
		// instead of each fetching their own.
		if (forceRefresh || accessToken == null || accessToken.willBeExpiredWithin(5, ChronoUnit.MINUTES)) {
			accessToken = altalinApiClient.accessToken(refreshToken());
		}
		return accessToken;
	}
}
