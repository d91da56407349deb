/*
 * A holder for a single constant, with no state or methods.
 */
package com.obnomex.p4pnext.paylib.google;

public final class GoogleBillingConfig {
	/** The store's reserved product that test purchases buy instead of the real one. */
	public static final String TEST_PRODUCT_ID = "android.test.purchased";
}
