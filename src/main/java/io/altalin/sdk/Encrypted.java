/*
 * Pairs a ciphertext, held as Base64 text, with its sealed key envelope, extending
 * AltalinEnvelope. Byte input is encoded before storage, while string input and setters store
 * values unchanged.
 */
package io.altalin.sdk;

import java.util.Base64;

public class Encrypted extends AltalinEnvelope {
	
	private String ciphertext;
	private AltalinSealedKeyEnvelope keyEnvelope;

	public Encrypted() {}
	
	/**
	 * Uses standard padded Base64; a null array throws NullPointerException.
	 */
	public Encrypted(byte[] ciphertext, AltalinSealedKeyEnvelope sdk) {
		this(Base64.getEncoder().encodeToString(ciphertext), sdk);
	}
	
	public Encrypted(String ciphertext, AltalinSealedKeyEnvelope sdk) {
		this.ciphertext = ciphertext;
		this.keyEnvelope = sdk;
	}

	public String getCiphertext() {
		return ciphertext;
	}

	public void setCiphertext(String ciphertext) {
		this.ciphertext = ciphertext;
	}

	public AltalinSealedKeyEnvelope getKeyEnvelope() {
		return keyEnvelope;
	}

	public void setKeyEnvelope(AltalinSealedKeyEnvelope keyEnvelope) {
		this.keyEnvelope = keyEnvelope;
	}
}
