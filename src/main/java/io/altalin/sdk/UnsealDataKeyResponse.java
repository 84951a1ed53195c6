package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * If Altalin is able to unseal the data key, it will be returned as base64 encoded string.
 */
class UnsealDataKeyResponse {
	/**
	 * Maps the plaintext_data_key JSON field, which holds the base64 data key. It stays null if
	 * the field is absent.
	 */
	@JsonProperty("plaintext_data_key")
	private String plaintextDataKey;

	public String getPlaintextDataKey() {
		return plaintextDataKey;
	}

	public void setPlaintextDataKey(String plaintextDataKey) {
		this.plaintextDataKey = plaintextDataKey;
	}
}
