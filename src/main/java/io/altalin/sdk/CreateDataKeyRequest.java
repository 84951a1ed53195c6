package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to create a new data key sealed to a set of receivers.
 */
class CreateDataKeyRequest {
	@JsonProperty("receiver_ids")
	private final String[] receiverIds;

	/**
	 * Creates a createdatakey request.
	 * 
	 * @param receiverIds  that will be able to unseal the data key
	 */
	public CreateDataKeyRequest(final String[] receiverIds) {
		this.receiverIds = receiverIds;
	}
}
