/*
 * Carries a JSON body holding only a sealed data key, whose field Jackson annotates with the name
 * "sealed_data_key".
 */
package io.altalin.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;

class UnsealDataKeyRequest {
    @JsonProperty("sealed_data_key")
    private AltalinSealedKeyEnvelope sealedKeyEnvelope;

    /**
     * Jackson needs this no-argument constructor to build the object when it reads JSON.
     */
    public UnsealDataKeyRequest() {}
    
    public UnsealDataKeyRequest(AltalinSealedKeyEnvelope sealedKeyEnvelope) {
        this.sealedKeyEnvelope = sealedKeyEnvelope;
    }

    public AltalinSealedKeyEnvelope getSealedDataKey() {
        return sealedKeyEnvelope;
    }

    public void setSealedDataKey(AltalinSealedKeyEnvelope sealedKeyEnvelope) {
        this.sealedKeyEnvelope = sealedKeyEnvelope;
    }
}
