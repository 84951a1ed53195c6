/*
 * Carries a JSON body that pairs a sealed data key with the user IDs that should be able to
 * decrypt it, with Jackson annotations giving the fields the names "sealed_data_key" and
 * "receiver_ids".
 */
package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

class ResealDataKeyRequest {
    @JsonProperty("sealed_data_key")
    private AltalinSealedKeyEnvelope sealedKeyEnvelope;
    
    @JsonProperty("receiver_ids")
    private String[] receiverIds;

    /**
     * Jackson needs this no-argument constructor to build the object when it reads JSON.
     */
    public ResealDataKeyRequest() {}
    
    public ResealDataKeyRequest(AltalinSealedKeyEnvelope sealedKeyEnvelope, String[] receiverIds) {
        this.sealedKeyEnvelope = sealedKeyEnvelope;
        this.receiverIds = receiverIds;
    }

    public AltalinSealedKeyEnvelope getSealedDataKey() {
        return sealedKeyEnvelope;
    }

    public void setSealedDataKey(AltalinSealedKeyEnvelope sealedKeyEnvelope) {
        this.sealedKeyEnvelope = sealedKeyEnvelope;
    }
    
    public String[] getReceiverIds() {
        return receiverIds;
    }
    
    public void setReceiverIds(String[] receiverIds) {
        this.receiverIds = receiverIds;
    }
}
