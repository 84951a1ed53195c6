package io.altalin.sdk;

import java.util.Base64;

/**
 * The envelope contains ciphertexts and required data to unseal the data encryption keys.
 */
public class AltalinEnvelope {
	/**
	 * Holds base64 text. The byte[] constructor encodes its input, while the String constructor
	 * and setter store the value as given without checking it.
	 */
	private String ciphertext;
	private AltalinSealedKeyEnvelope keyEnvelope;

	/**
	 * Creates Altalin envelope.
	 */
	public AltalinEnvelope() {

	}
	
	/**
	 * Creates Altalin envelope.
	 * 
	 * @param ciphertext  base64 encoded ciphertext
	 * @param sdk  sealed data key envelope
	 */
	public AltalinEnvelope(String ciphertext, AltalinSealedKeyEnvelope sdk) {
		this.ciphertext = ciphertext;
		this.keyEnvelope = sdk;
	}
	
	/**
	 * Creates Altalin envelope.
	 * 
	 * @param ciphertext  raw ciphertext
	 * @param sdk  sealed data key envelope
	 */
	public AltalinEnvelope(byte[] ciphertext, AltalinSealedKeyEnvelope sdk) {
		// The same bytes can be given in either form: raw bytes from encryptRaw encode to the
		// string that AltalinClient.decrypt decodes back.
		this.ciphertext = Base64.getEncoder().encodeToString(ciphertext);
		this.keyEnvelope = sdk;
	}
	
	/**
	 * @return  base64 encoded ciphertext
	 */
	public String getCiphertext() {
		return ciphertext;
	}

	/**
	 * @param ciphertext  base64 encoded ciphertext
	 */
	public void setCiphertext(String ciphertext) {
		this.ciphertext = ciphertext;
	}

	/**
	 * @return sealed data key envelope
	 */
	public AltalinSealedKeyEnvelope getKeyEnvelope() {
		return keyEnvelope;
	}

	/**
	 * @param keyEnvelope  sealed data key envelope
	 */
	public void setKeyEnvelope(AltalinSealedKeyEnvelope keyEnvelope) {
		this.keyEnvelope = keyEnvelope;
	}
}
