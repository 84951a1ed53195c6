package io.altalin.sdk;

import java.time.temporal.ChronoUnit;
import java.util.Base64;

/**
 * The Altalin end-to-end encryption client.
 * This client provides functions and utilities to encrypt and decrypt data using the Altalin API and an access token handler.
 */
public class AltalinClient {
	/**
	 * Holds no key state, so one instance serves every encrypt and decrypt call.
	 */
	private final AltalinAESGCMCrypto cryptoHelper = new AltalinAESGCMCrypto();
	private final AltalinApiClient altalinApiClient;
	private final TokenFunc tokenFunc;
	/**
	 * The token fields are read and replaced by the synchronized getters below, so concurrent
	 * calls share one token pair.
	 */
	private RefreshToken refreshToken;
	private AccessToken accessToken;
	
	/**
	 * Creates a Altalin client.
	 * @param apiUrl the base URL of the REST API.
	 * @param authUrl the base URL of the auth service.
	 * @param origin the request Origin header value to send.
	 * @param tokenFunc function returning the JWT from the customer authentication system for the currently authenticated end user.
	 */
	public AltalinClient(String apiUrl, String authUrl, String origin, TokenFunc tokenFunc) {
		altalinApiClient = new AltalinApiClient(apiUrl, authUrl, origin);
		this.tokenFunc = tokenFunc;
	}

	/**
	 * Removes the access and refresh token and logs out.
	 */
	public synchronized void logout() {
		// The next API call re-authenticates through tokenFunc if one was given; without it, every
		// later call fails with "not authenticated".
		this.accessToken = null;
		this.refreshToken = null;
	}
	
	/**
	 * Encrypts the provided data by using the Altalin API, the AES-GCM cipher and Base64 encoding.
	 * @param plaintext raw data to encrypt.
	 * @param receiverIds the application layer user IDs of the users that should be able to successfully decrypt later on.
	 * @return a AltalinEnvelope object containing Base64 encoded ciphertext and a sealed key envelope that can be used to retrieve the encryption key.
	 * @throws AltalinApiException
	 * @throws AltalinCryptoException
	 * @throws AltalinException
	 */
	public AltalinEnvelope encrypt(byte[] plaintext, String... receiverIds) throws AltalinApiException, AltalinCryptoException, AltalinException {
		AltalinRawEnvelope rawEnvelope = encryptRaw(plaintext, receiverIds);
		// Uses the standard Base64 alphabet, the same one decrypt uses to decode.
		return new AltalinEnvelope(Base64.getEncoder().encodeToString(rawEnvelope.getCiphertext()), rawEnvelope.getKeyEnvelope());
	}
	
	/**
	 * Encrypts the provided data by using the Altalin API and the AES-GCM cipher.
	 * @param plaintext raw data to encrypt.
	 * @param receiverIds the application layer user IDs of the users that should be able to successfully decrypt later on.
	 * @return a raw envelope object containing raw ciphertext and a key envelope that can be used to retrieve the encryption key.
	 * @throws AltalinApiException
	 * @throws AltalinCryptoException
	 * @throws AltalinException
	 */
	public AltalinRawEnvelope encryptRaw(byte[] plaintext, String... receiverIds) throws AltalinApiException, AltalinCryptoException, AltalinException {
		try {
			// The service returns the data key both in plaintext (Base64) and sealed. Only the
			// sealed copy goes into the envelope; the plaintext key is used here and not returned.
			PlaintextDataKeyAndSealedDataKey plaintextDataKeyAndSealedDataKey = altalinApiClient.createDataKey(accessToken(false), receiverIds);
			byte[] ciphertext = cryptoHelper.encrypt(Base64.getDecoder().decode(plaintextDataKeyAndSealedDataKey.getPlaintextDataKey()), plaintext);
			return new AltalinRawEnvelope(ciphertext, new AltalinSealedKeyEnvelope(plaintextDataKeyAndSealedDataKey));
		} catch(IllegalArgumentException e) {
			throw new AltalinException("Invalid base64 data key: " + e.getMessage(), e);
		}
	}
	
	/**
	 *  Decrypts the envelope by using the Altalin API, the AES-GCM cipher and Base64 decoding.
	 *  @param envelope Base64 encoded ciphertext with a sealed key envelope that can be used to retrieve the encryption key.
	 * @return plaintext in raw bytes.
	 * @throws AltalinApiException
	 * @throws AltalinCryptoException
	 * @throws AltalinException
	 */
	public byte[] decrypt(AltalinEnvelope envelope) throws AltalinApiException, AltalinCryptoException, AltalinException {
		// This decoding runs outside decryptRaw's try block, so malformed ciphertext Base64
		// reaches the caller as an IllegalArgumentException.
		AltalinRawEnvelope rawEnvelope = new AltalinRawEnvelope(Base64.getDecoder().decode(envelope.getCiphertext()), envelope.getKeyEnvelope());
		return decryptRaw(rawEnvelope);
	}

	/**
	 * Decrypts the provided ciphertext by using the Altalin API and the AES-GCM cipher.
	 * @param envelope raw data to decrypt with a key envelope that can be used to retrieve the encryption key.
	 * @return plaintext in raw bytes.
	 * @throws AltalinApiException
	 * @throws AltalinCryptoException
	 * @throws AltalinException
	 */
	public byte[] decryptRaw(AltalinRawEnvelope envelope) throws AltalinApiException, AltalinCryptoException, AltalinException {
		try {
			// The sealed key is sent to the service to be unsealed. Only the plaintext data key it
			// returns is used locally.
			String dataKey = altalinApiClient.unsealDataKey(accessToken(false), envelope.getKeyEnvelope());
			return cryptoHelper.decrypt(Base64.getDecoder().decode(dataKey), envelope.getCiphertext());
		} catch(IllegalArgumentException e) {
			throw new AltalinException("Invalid base64 data: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Reseals the provided sealed data key by using the Altalin API.
	 * @param sealedKeyEnvelope envelope containing a sealed data key that can be used to retrieve the encryption key.
	 * @param receiverIds the application layer user IDs of the users that should be able to successfully decrypt later on.
	 * @return the resealed sealed data key.
	 * @throws AltalinApiException
	 * @throws AltalinException
	 */
	public AltalinSealedKeyEnvelope reseal(AltalinSealedKeyEnvelope sealedKeyEnvelope, String... receiverIds) throws AltalinApiException, AltalinException {
		// The service reseals the key for the new receivers; no ciphertext is touched here.
		return altalinApiClient.resealDataKey(accessToken(false), sealedKeyEnvelope, receiverIds);
	}

	/**
	 * Lazy getter of the refresh token. If no token is there or it expires within the next 5 minutes, it authenticates with the auth service and retrieves one.
	 * @return the refresh token
	 * @throws AltalinApiException
	 */
	private synchronized RefreshToken refreshToken() throws AltalinApiException {
		// The refresh token is only ever assigned here. With a null tokenFunc it stays null, and
		// the check below throws.
		if(tokenFunc != null) {
			// The 5-minute margin keeps a token from expiring while a request that uses it is
			// still in flight.
			if(refreshToken == null || refreshToken.willBeExpiredWithin(5, ChronoUnit.MINUTES)) {
				refreshToken = altalinApiClient.authenticate(tokenFunc.getCustomerJWT());
			}
		}
		
		if(refreshToken == null) {
			throw new AltalinException("not authenticated");
		}
		
		return refreshToken;
	}

	/**
	 * Lazy getter of the access token. If no token is there or it expires within the next 5 minutes, it retrieves an access token by using the refresh token.
	 * @param forceRefresh if true it refreshes the access token even if it is still valid for the next 5 minutes
	 * @return the access token
	 * @throws AltalinApiException
	 */
	private synchronized AccessToken accessToken(boolean forceRefresh) throws AltalinApiException {
		if(forceRefresh || accessToken == null || accessToken.willBeExpiredWithin(5, ChronoUnit.MINUTES)) {
			// refreshToken() locks the same monitor; Java locks are reentrant, so this nested call
			// does not block.
			accessToken = altalinApiClient.accessToken(refreshToken());
		}
		
		return accessToken;
	}
}
