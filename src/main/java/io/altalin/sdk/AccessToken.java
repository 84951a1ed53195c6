package io.altalin.sdk;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Short lasting access token from the token resource.
 */
class AccessToken {
	@JsonProperty("access_token")
	private String token;
	/**
	 * Expiry in epoch seconds.
	 */
	@JsonProperty("expires_at")
	private long expiresAt;

	/**
	 * @return the access token.
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param amount  of the time span from now.
	 * @param unit  of the amount.
	 * @return true if the token expires before now plus the time span.
	 */
	public boolean willBeExpiredWithin(final long amount, final ChronoUnit unit) {
		return Instant.ofEpochSecond(expiresAt).isBefore(Instant.now().plus(amount, unit));
	}
}
