package io.altalin.sdk;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Long lasting refresh token from the authenticate resource.
 */
class RefreshToken {
	@JsonProperty("refresh_token")
	private String refreshToken;
	/**
	 * Expiry in epoch seconds.
	 */
	@JsonProperty("expires_at")
	private long expiresAt;

	/**
	 * @return the refresh token.
	 */
	public String getRefreshToken() {
		return refreshToken;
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
