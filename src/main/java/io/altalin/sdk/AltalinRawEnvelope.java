package io.altalin.sdk;

/**
 * The envelope contains ciphertexts and required data to unseal the data encryption keys.
 */
public class AltalinRawEnvelope {
	/**
	 * Holds raw bytes in the IV + ciphertext + tag layout. The array is stored and returned by
	 * reference, so later changes made by the caller show up here.
	 */
	private byte[] ciphertext;
	private AltalinSealedKeyEnvelope keyEnvelope;

	/**
	 * Creates Altalin envelope.
	 */
	public AltalinRawEnvelope() {

	}

	/**
	 * Creates Altalin envelope.
	 * 
	 * @param ciphertext  encrypted data
	 * @param sdk  sealed data key envelope
	 */
	public AltalinRawEnvelope(byte[] ciphertext, AltalinSealedKeyEnvelope sdk) {
		this.ciphertext = ciphertext;
		this.keyEnvelope = sdk;
	}
	
	/**
	 * @return  ciphertext that is [IV] + [ciphertext] + [tag].
	 * 
	 * @see AltalinAESGCMCrypto
	 */
	public byte[] getCiphertext() {
		return ciphertext;
	}

	/**
	 * @param ciphertext  encrypted data
	 *          
	 * @see AltalinAESGCMCrypto
	 */
	public void setCiphertext(byte[] ciphertext) {
		this.ciphertext = ciphertext;
	}

	/**
	 * @return sealed data key envelope
	 */
	public AltalinSealedKeyEnvelope getKeyEnvelope() {
		return keyEnvelope;
	}

	/**
	 * @param keyEnvelope sealed data key envelope
	 */
	public void setKeyEnvelope(AltalinSealedKeyEnvelope keyEnvelope) {
		this.keyEnvelope = keyEnvelope;
	}
}
