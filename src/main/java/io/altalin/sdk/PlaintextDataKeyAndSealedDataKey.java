package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A new data key from the create data key resource, in plaintext and sealed to its receivers.
 */
class PlaintextDataKeyAndSealedDataKey {
	/**
	 * The base64 encoded AES data key.
	 */
	@JsonProperty("plaintext_data_key")
	private String plaintextDataKey;
	@JsonProperty("sealed_data_key")
	private String sealedDataKey;

	/**
	 * @return the base64 encoded AES data key.
	 */
	public String getPlaintextDataKey() {
		return plaintextDataKey;
	}

	/**
	 * @return the sealed data key.
	 */
	public String getSealedDataKey() {
		return sealedDataKey;
	}
}
