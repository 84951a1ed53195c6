package io.altalin.sdk;

import java.util.Base64;

public class Encrypted {
	
	private String ciphertext;
	private SealedDataKey keyEnvelope;

	/**
	 * Both fields stay null until the setters are called.
	 */
	public Encrypted() {}
	
	public Encrypted(byte[] ciphertext, SealedDataKey sdk) {
		// Raw ciphertext bytes are stored as standard padded Base64 text.
		this(Base64.getEncoder().encodeToString(ciphertext), sdk);
	}
	
	public Encrypted(String ciphertext, SealedDataKey sdk) {
		this.ciphertext = ciphertext;
		this.keyEnvelope = sdk;
	}

	public String getCiphertext() {
		return ciphertext;
	}

	public void setCiphertext(String ciphertext) {
		this.ciphertext = ciphertext;
	}

	public SealedDataKey getKeyEnvelope() {
		return keyEnvelope;
	}

	public void setKeyEnvelope(SealedDataKey keyEnvelope) {
		this.keyEnvelope = keyEnvelope;
	}
}
