/*
 * JSON body for the unseal endpoint: AltalinApiClient serializes it with Jackson around one sealed
 * key envelope.
 */
package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to unseal a sealed data key.
 */
class UnsealDataKeyRequest {

	@JsonProperty("sealed_data_key")
	private AltalinSealedKeyEnvelope sealedDataKey;

	/**
	 * The no-argument constructor lets Jackson create the object when it reads JSON.
	 */
	public UnsealDataKeyRequest() {

	}

	public UnsealDataKeyRequest(AltalinSealedKeyEnvelope sealedDataKey) {
		this.sealedDataKey = sealedDataKey;
	}

	public AltalinSealedKeyEnvelope getSealedDataKey() {
		return sealedDataKey;
	}

	public void setSealedDataKey(AltalinSealedKeyEnvelope sealedDataKey) {
		this.sealedDataKey = sealedDataKey;
	}

}
