package io.altalin.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Makes request to the Altalin Api.
 */
class AltalinApiClient {
	/**
	 * Only exactly 200 counts as success. Any other code, including other 2xx codes, raises
	 * AltalinApiException.
	 */
	private static final int HTTP_OK = 200;
	/**
	 * 10 * 1000 ms = 10 s, applied to connecting, reading from the socket and waiting for a pooled
	 * connection.
	 */
	public static final int DEFAULT_TIMEOUT_MILLISECONDS = 10 * 1000;

	private final ObjectMapper objectMapper = new ObjectMapper();
	private final CloseableHttpClient httpClient;
	private final String authUrl;
	private final String apiUrl;
	private final String origin;

	public AltalinApiClient(final String apiUrl, final String authUrl, final String origin) {
		this(apiUrl, authUrl, origin, RequestConfig.custom()
					.setConnectTimeout(DEFAULT_TIMEOUT_MILLISECONDS)
					.setSocketTimeout(DEFAULT_TIMEOUT_MILLISECONDS)
					.setConnectionRequestTimeout(DEFAULT_TIMEOUT_MILLISECONDS)
					.build());
	}
	
	public AltalinApiClient(final String apiUrl, final String authUrl, final String origin, final RequestConfig requestConfig) {
		this(apiUrl, authUrl, origin, HttpClients
				.custom()
				.setConnectionManager(defaultConnectionManager())
				.setDefaultRequestConfig(requestConfig)
				.build());
	}
	
	/**
	 * Allows up to 100 pooled connections overall and 50 per route, so requests to one host can
	 * use at most half the pool.
	 */
	private static PoolingHttpClientConnectionManager defaultConnectionManager() {
		final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setMaxTotal(100);
		connectionManager.setDefaultMaxPerRoute(50);
		return connectionManager;
	}

	/**
	 * The given client is used as is, with its own timeouts and pool. Nothing in this class closes
	 * it.
	 */
	public AltalinApiClient(final String apiUrl, final String authUrl, final String origin, final CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
		this.authUrl = authUrl;
		this.apiUrl = apiUrl;
		this.origin = origin;
	}

	/**
	 * Requests a long lasting refresh token from the Altalin Api.
	 * 
	 * @param jwt  the customer JWT
	 * @param additionalHeaderNameAndValues  an even set of additional header name and values 
	 * @return  refresh JWT
	 * @throws AltalinApiException if the api call was rejected.
	 */
	public RefreshToken authenticate(final String jwt, final String... additionalHeaderNameAndValues) throws AltalinApiException {
		try {
			final HttpPost request = new HttpPost(authUrl + "/authenticate");
			request.setHeader("Authorization", "Bearer " + jwt);
			request.setHeader("Origin", origin);
			request.setEntity(new StringEntity(""));
			
			// Extra arguments are read as name, value pairs, and an odd trailing name is ignored;
			// for example, 5 values give 2 headers. setHeader replaces existing values, so these
			// can override the Authorization and Origin headers set above.
			for (int i = 0; i < additionalHeaderNameAndValues.length / 2; i++) {
				request.setHeader(additionalHeaderNameAndValues[i * 2], additionalHeaderNameAndValues[i * 2 + 1]);
			}			
			
			// The try-with-resources closes the response on every path. AltalinApiException is
			// unchecked, so it passes the IOException catch unchanged.
			try (final CloseableHttpResponse response = httpClient.execute(request)) {
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != HTTP_OK) {
					throw new AltalinApiException("unexpected status code " + statusCode);
				}

				final String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

				// Jackson parse errors are IOExceptions and end up wrapped below.
				return objectMapper.readValue(responseBody, RefreshToken.class);
			}
		} catch (final IOException e) {
			throw new AltalinApiException("Authentication failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Requests a short lasting access token from the Altalin Api.
	 * 
	 * @param refreshToken  for which the access token is requested.
	 * @return access token
	 * @throws AltalinApiException if the api call was rejected.
	 */
	public AccessToken accessToken(final RefreshToken refreshToken) throws AltalinApiException {
		return accessToken(refreshToken.getRefreshToken());
	}

	/**
	 * Requests a short lasting access token from the Altalin Api.
	 * 
	 * @param refreshToken  for which the access token is requested.
	 * @return access token
	 * @throws AltalinApiException if the api call was rejected.
	 */
	public AccessToken accessToken(final String refreshToken) throws AltalinApiException {
		try {
			final HttpGet request = new HttpGet(authUrl + "/token");
			// This endpoint takes the refresh token as the bearer credential, not the customer
			// JWT.
			request.setHeader("Authorization", "Bearer " + refreshToken);
			request.setHeader("Origin", origin);

			try (final CloseableHttpResponse response = httpClient.execute(request)) {
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != HTTP_OK) {
					throw new AltalinApiException("unexpected status code " + statusCode);
				}

				final String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

				return objectMapper.readValue(responseBody, AccessToken.class);
			}
		} catch (final IOException e) {
			throw new AltalinApiException("Access token request failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Requests a new plaintext data key from the Altalin Api.
	 * 
	 * @param accessToken used for the requests.
	 * @param receiverIds to which the data key will be sealed to and the receivers who may use the data key.
	 * @return a new envelope of a plaintext data key and its sealed counterpart.
	 * @throws AltalinApiException if the api call was rejected.
	 */
	public PlaintextDataKeyAndSealedDataKey createDataKey(final AccessToken accessToken, final String... receiverIds) throws AltalinApiException {
		try {
			final HttpPost request = new HttpPost(apiUrl + "/createdatakey");
			request.setHeader("Authorization", "Bearer " + accessToken.getToken());
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Origin", origin);

			final StringEntity entity = new StringEntity(objectMapper.writeValueAsString(new CreateDataKeyRequest(receiverIds)), StandardCharsets.UTF_8);
			request.setEntity(entity);

			try (final CloseableHttpResponse response = httpClient.execute(request)) {
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != HTTP_OK) {
					throw new AltalinApiException("unexpected status code " + statusCode);
				}

				final String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

				return objectMapper.readValue(responseBody, PlaintextDataKeyAndSealedDataKey.class);
			}
		} catch (final IOException e) {
			throw new AltalinApiException("Create data key failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Requests to reseal the sealed data key to the receivers on the Altalin Api.
	 * 
	 * @param accessToken  the access token
	 * @param sealedKeyEnvelope  the sealed data key envelope containing the public and sealed data key.
	 * @param receiverIds  that may use the data key.
	 * @return the resealed envelope.
	 * @throws AltalinApiException if the api call was rejected.
	 */
	public AltalinSealedKeyEnvelope resealDataKey(final AccessToken accessToken, final AltalinSealedKeyEnvelope sealedKeyEnvelope, final String... receiverIds) throws AltalinApiException {
		try {
			final HttpPost request = new HttpPost(apiUrl + "/resealdatakey");
			request.setHeader("Authorization", "Bearer " + accessToken.getToken());
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Origin", origin);

			final StringEntity entity = new StringEntity(objectMapper.writeValueAsString(new ResealDataKeyRequest(sealedKeyEnvelope, receiverIds)), StandardCharsets.UTF_8);
			request.setEntity(entity);

			try (final CloseableHttpResponse response = httpClient.execute(request)) {
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != HTTP_OK) {
					throw new AltalinApiException("unexpected status code " + statusCode);
				}

				final String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

				return objectMapper.readValue(responseBody, AltalinSealedKeyEnvelope.class);
			}
		} catch (final IOException e) {
			throw new AltalinApiException("Reseal data key failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Requests to unseal a plaintext data key from the Altalin Api.
	 * 
	 * @param accessToken  used for the request.
	 * @param sealedKeyEnvelope to unseal.
	 * @return the base64 encoded plaintext Altalin data key.
	 * @throws AltalinApiException if the api call was rejected.
	 */
	public String unsealDataKey(final AccessToken accessToken, final AltalinSealedKeyEnvelope sealedKeyEnvelope) throws AltalinApiException {
		try {
			final HttpPost request = new HttpPost(apiUrl + "/unsealdatakey");
			request.setHeader("Authorization", "Bearer " + accessToken.getToken());
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Origin", origin);

			final StringEntity entity = new StringEntity(objectMapper.writeValueAsString(new UnsealDataKeyRequest(sealedKeyEnvelope)), StandardCharsets.UTF_8);
			request.setEntity(entity);

			try (final CloseableHttpResponse response = httpClient.execute(request)) {
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != HTTP_OK) {
					throw new AltalinApiException("unexpected status code " + statusCode);
				}

				final String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

				// Only the plaintext_data_key field is returned, still base64 encoded. Callers
				// decode it before passing it to the AES helper.
				return objectMapper.readValue(responseBody, UnsealDataKeyResponse.class).getPlaintextDataKey();
			}
		} catch (final IOException e) {
			throw new AltalinApiException("Unseal data key failed: " + e.getMessage(), e);
		}
	}
	
}
