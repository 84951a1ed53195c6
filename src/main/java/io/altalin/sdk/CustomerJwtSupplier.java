/*
 * Lambda-implementable supplier of a customer JWT string, also usable as a TokenFunc.
 */
package io.altalin.sdk;

@FunctionalInterface
public interface CustomerJwtSupplier extends TokenFunc {
	String getCustomerJWT();
}
