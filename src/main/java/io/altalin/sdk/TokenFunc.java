package io.altalin.sdk;

/**
 * Customer delivered token function.
 * 
 * The resource should always return a fresh JWT. Put the fetch JWT logic into
 * the implementation.
 */
@FunctionalInterface
public interface TokenFunc {
	/**
	 * @return always a fresh JWT token from the customer
	 */
	String getCustomerJWT();
}
