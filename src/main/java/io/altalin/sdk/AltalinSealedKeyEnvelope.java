package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds a data key sealed to its receivers. Only the Altalin service can unseal it.
 */
public class AltalinSealedKeyEnvelope {
	@JsonProperty("sealed_data_key")
	private String sealedDataKey;

	/**
	 * Creates an empty sealed key envelope.
	 */
	public AltalinSealedKeyEnvelope() {

	}

	/**
	 * Creates a sealed key envelope that keeps the sealed data key and not the plaintext key.
	 * 
	 * @param plaintextDataKeyAndSealedDataKey  a new data key from the Altalin service.
	 */
	AltalinSealedKeyEnvelope(final PlaintextDataKeyAndSealedDataKey plaintextDataKeyAndSealedDataKey) {
		this.sealedDataKey = plaintextDataKeyAndSealedDataKey.getSealedDataKey();
	}
}
