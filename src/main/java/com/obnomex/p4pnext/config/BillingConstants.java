/*
 * Fixed strings for binding the store's billing service and for checking purchase signatures. They
 * include the intent action, the store package, and the RSA and SHA1withRSA names that
 * PurchaseDatabase.verify passes to KeyFactory and Signature.
 */
package com.obnomex.p4pnext.config;

/**
 * The store's in-app billing service and how purchase signatures are checked.
 */
public final class BillingConstants {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	public static final String KEY_ALGORITHM = "RSA";
	public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/** The class and members GooglePlayBilling.verifyBundleSignature reaches through reflection. */
	public static final String HELPER_CLASS_NAME = "java.security.Signature";
	public static final String INTERFACE_CLASS_NAME = "java.security.PublicKey";
	public static final String FACTORY_METHOD = "getInstance";
	public static final String ATTACH_METHOD = "initVerify";
	public static final String SET_DATA_METHOD = "update";
	public static final String VERIFY_METHOD = "verify";
	/**
	 * "[B" is the JVM name of the byte[] class, the form that Class.forName expects.
	 */
	public static final String BYTE_ARRAY_CLASS_NAME = "[B";
}
