package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to reseal a sealed data key to a new set of receivers.
 */
class ResealDataKeyRequest {

	/**
	 * These are the JSON names on the wire. Renaming the Java fields does not change them.
	 */
	@JsonProperty("sealed_data_key")
	private AltalinSealedKeyEnvelope sealedDataKey;
	@JsonProperty("receiver_ids")
	private String[] receiverIds;

	/**
	 * Creates a resealdatakey request.
	 */
	public ResealDataKeyRequest() {

	}

	/**
	 * Creates a resealdatakey request.
	 * 
	 * @param sealedDataKey  that shall be resealed
	 * @param receiverIds  that will be able to unseal the data key
	 */
	public ResealDataKeyRequest(AltalinSealedKeyEnvelope sealedDataKey, String[] receiverIds) {
		this.sealedDataKey = sealedDataKey;
		// The array is kept by reference, so later changes made by the caller appear in the
		// serialized request.
		this.receiverIds = receiverIds;
	}

	/**
	 * @return the sealed data key.
	 */
	public AltalinSealedKeyEnvelope getSealedDataKey() {
		return sealedDataKey;
	}

	/**
	 * @param sealedDataKey to set
	 */
	public void setSealedDataKey(AltalinSealedKeyEnvelope sealedDataKey) {
		this.sealedDataKey = sealedDataKey;
	}

	/**
	 * @return the list of the receiverIds.
	 */
	public String[] getReceiverIds() {
		return receiverIds;
	}

	/**
	 * @param receiverIds to set
	 */
	public void setReceiverIds(String[] receiverIds) {
		this.receiverIds = receiverIds;
	}

}
