package io.altalin.sdk;

/**
 * Altalin Api exception that is thrown when the api is not accessible or rejects requests.
 */
public class AltalinApiException extends AltalinException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, since AltalinException extends RuntimeException. Used for non-200 replies and
	 * wrapped IO errors.
	 */
	public AltalinApiException(String message) {
		super(message);
	}

	public AltalinApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
