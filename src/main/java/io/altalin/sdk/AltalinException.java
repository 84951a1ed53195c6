/*
 * Unchecked root exception that the SDK's API and crypto exceptions extend, so callers need not
 * declare it.
 */
package io.altalin.sdk;

public class AltalinException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public AltalinException(String message) {
		super(message);
	}
	
	public AltalinException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
