/*
 * Wraps the Altalin auth and key endpoints in blocking HTTP calls that share one Apache client and
 * one Jackson mapper. A caller trades a JWT for a refresh token with authenticate, then trades
 * that for an access token. The access token is then passed to createDataKey, resealDataKey or
 * unsealDataKey. Each call builds a request against authUrl or apiUrl, sets a bearer header, sends
 * it, demands status 200, reads the body and maps it to a result type. Transport, body and JSON
 * errors are rethrown as AltalinApiException with the cause attached.
 */
package io.altalin.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Client for interacting with Altalin APIs.
 *
 * Thread safe because it is built on the Apache HTTP client.
 */
@SuppressWarnings({"unused"})
class AltalinApiClient {
	// Only this exact status counts as success, so 201 or 204 fail just like a 4xx.
	private static final int HTTP_OK = 200;

	// Used for the connect, socket read and pool lease timeouts alike, so each phase may wait up
	// to 10,000 ms, or 10 seconds.
	public static final int DEFAULT_TIMEOUT_MILLISECONDS = 10_000;

	// One mapper writes every request body and reads every response body.
	private final ObjectMapper objectMapper = new ObjectMapper();

	private final HttpClient httpClient;

	private final String authUrl;
	private final String apiUrl;
	private final String origin;

	// Delegates with the same 10 second default for all three timeouts.
	public AltalinApiClient(String apiUrl, String authUrl, String origin) {
		this(apiUrl, authUrl, origin, RequestConfig.custom()
				.setConnectTimeout(DEFAULT_TIMEOUT_MILLISECONDS)
				.setSocketTimeout(DEFAULT_TIMEOUT_MILLISECONDS)
				.setConnectionRequestTimeout(DEFAULT_TIMEOUT_MILLISECONDS)
				.build());
	}

	// The client is built once here, so the given config applies to every request this instance
	// sends.
	public AltalinApiClient(String apiUrl, String authUrl, String origin, RequestConfig requestConfig) {
		this.httpClient = HttpClients.custom()
				.setDefaultRequestConfig(requestConfig)
				.build();

		this.authUrl = authUrl;
		this.apiUrl = apiUrl;
		this.origin = origin;
	}

	public RefreshToken authenticate(String jwt, String... additionalHeaderNameAndValues)
			throws AltalinApiException {

		try {
			// Paths are joined by plain string concatenation, so an authUrl ending in a slash
			// yields a doubled slash.
			HttpPost request = new HttpPost(authUrl + "/authenticate");

			request.setHeader("Authorization", "Bearer " + jwt);
			request.setHeader("Origin", origin);
			// An empty entity makes this POST carry a zero-length body.
			request.setEntity(new StringEntity(""));

			// Names and values are read in pairs, and an odd count drops the last element. For
			// example, ["X-A","1","X-B"] gives 3/2 = 1 pair, so X-B is not sent. Because setHeader
			// replaces an existing header, a pair named Authorization or Origin overrides the ones
			// set above.
			for (int i = 0; i < additionalHeaderNameAndValues.length / 2; i++)
				request.setHeader(
						additionalHeaderNameAndValues[i * 2],
						additionalHeaderNameAndValues[i * 2 + 1]);

			HttpResponse response = httpClient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200 is rejected, including other 2xx codes, before the body is
			// parsed.
			if (statusCode != HTTP_OK) {
				// Reads the error body to its end so the pooled connection is released.
				EntityUtils.consumeQuietly(response.getEntity());
				throw new AltalinApiException(
						"unexpected status code " + statusCode);
			}

			// UTF-8 applies only when the response declares no charset. Reading the whole body
			// also releases the connection.
			String responseBody = EntityUtils.toString(
					response.getEntity(), StandardCharsets.UTF_8);

			return objectMapper.readValue(responseBody, RefreshToken.class);

		} catch (IOException e) {
			// Jackson parse errors are IOException subclasses, so a malformed response body ends
			// up here too.
			throw new AltalinApiException(
					"Authentication failed: " + e.getMessage(), e);
		}
	}

	public AccessToken accessToken(RefreshToken refreshToken) throws AltalinApiException {
		// Only the token string is taken from the refresh token object.
		return accessToken(refreshToken.getRefreshToken());
	}

	public AccessToken accessToken(String refreshToken) throws AltalinApiException {
		try {
			HttpGet request = new HttpGet(authUrl + "/token");

			// Only the bearer header is set, so this GET sends no Origin header and no body.
			request.setHeader("Authorization", "Bearer " + refreshToken);

			HttpResponse response = httpClient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HTTP_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new AltalinApiException(
						"unexpected status code " + statusCode);
			}

			String responseBody = EntityUtils.toString(
					response.getEntity(), StandardCharsets.UTF_8);

			return objectMapper.readValue(responseBody, AccessToken.class);

		} catch (IOException e) {
			throw new AltalinApiException(
					"Access token request failed: " + e.getMessage(), e);
		}
	}

	public PlaintextDataKeyAndSealedDataKey createDataKey(AccessToken accessToken, String... receiverIds) throws AltalinApiException {
		try {
			HttpPost request = new HttpPost(apiUrl + "/createdatakey");

			request.setHeader("Authorization", "Bearer " + accessToken.getToken());
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Origin", origin);

			// With no receiver ids the varargs array is empty rather than null, and it is
			// serialised that way.
			StringEntity entity = new StringEntity(
					objectMapper.writeValueAsString(new CreateDataKeyRequest(receiverIds)), StandardCharsets.UTF_8);

			request.setEntity(entity);

			HttpResponse response = httpClient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HTTP_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new AltalinApiException(
						"unexpected status code " + statusCode);
			}

			String responseBody = EntityUtils.toString(
					response.getEntity(), StandardCharsets.UTF_8);

			return objectMapper.readValue(responseBody, PlaintextDataKeyAndSealedDataKey.class);

		} catch (IOException e) {
			throw new AltalinApiException(
					"Create data key failed: " + e.getMessage(), e);
		}
	}

	public AltalinSealedKeyEnvelope resealDataKey(AccessToken accessToken, AltalinSealedKeyEnvelope sealedKeyEnvelope, String... receiverIds) throws AltalinApiException {
		try {
			HttpPost request = new HttpPost(apiUrl + "/resealdatakey");

			request.setHeader("Authorization", "Bearer " + accessToken.getToken());
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Origin", origin);

			// The existing envelope and the new receiver list travel together in one JSON body.
			StringEntity entity = new StringEntity(
					objectMapper.writeValueAsString(new ResealDataKeyRequest(sealedKeyEnvelope, receiverIds)), StandardCharsets.UTF_8);

			request.setEntity(entity);

			HttpResponse response = httpClient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HTTP_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new AltalinApiException(
						"unexpected status code " + statusCode);
			}

			String responseBody = EntityUtils.toString(
					response.getEntity(), StandardCharsets.UTF_8);

			return objectMapper.readValue(responseBody, AltalinSealedKeyEnvelope.class);

		} catch (IOException e) {
			throw new AltalinApiException(
					"Reseal data key failed: " + e.getMessage(), e);
		}
	}

	public String unsealDataKey(AccessToken accessToken, AltalinSealedKeyEnvelope sealedKeyEnvelope) throws AltalinApiException {
		try {
			HttpPost request = new HttpPost(apiUrl + "/unsealdatakey");

			request.setHeader("Authorization", "Bearer " + accessToken.getToken());
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Origin", origin);

			StringEntity entity = new StringEntity(
					objectMapper.writeValueAsString(new UnsealDataKeyRequest(sealedKeyEnvelope)), StandardCharsets.UTF_8);

			request.setEntity(entity);

			HttpResponse response = httpClient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HTTP_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new AltalinApiException(
						"unexpected status code " + statusCode);
			}

			String responseBody = EntityUtils.toString(
					response.getEntity(), StandardCharsets.UTF_8);

			// The response wrapper is discarded, and only its plaintext data key string is
			// returned.
			return objectMapper.readValue(responseBody, UnsealDataKeyResponse.class).getPlaintextDataKey();

		} catch (IOException e) {
			throw new AltalinApiException(
					"Unseal data key failed: " + e.getMessage(), e);
		}
	}
}
