package io.altalin.sdk;

/**
 * Altalin crypto exception that is thrown when an encryption or decryption fails.
 */
public class AltalinCryptoException extends AltalinException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked like its parent. Wraps JCE failures from AltalinAESGCMCrypto.
	 */
	public AltalinCryptoException(String message) {
		super(message);
	}

	public AltalinCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
