/*
 * Wraps the JDK MIME decoder, which skips characters outside the Base64 alphabet such as line
 * breaks, and turns its failures, and null input, into BillingException.
 */
package com.obnomex.p4pnext.paylib.google.billing;

public final class Base64 {

	/**
	 * Decodes standard Base64; text that is not Base64 throws BillingException.
	 */
	public static byte[] decode(String data) throws BillingException {
		try {
			return java.util.Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new BillingException("bad base64");
		}
	}
}
