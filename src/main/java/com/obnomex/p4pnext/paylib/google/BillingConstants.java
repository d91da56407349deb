/*
 * Maps the integer codes in billing answers to enums by ordinal position, so the order of the
 * constants must match the numbering. Numbers out of range fall back to a fixed constant instead
 * of throwing.
 */
package com.obnomex.p4pnext.paylib.google;

/**
 * Values of the Market billing service's requests and answers.
 */
public final class BillingConstants {
	public static final int API_VERSION = 1;
	/** The request id of a request the Market did not take. */
	public static final long DEFAULT_REQUEST_ID = -1;

	/** A purchase's state, by its number in the signed data. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState fromValue(int value) {
			PurchaseState[] all = values();
			// Example: 1 gives CANCELED, and 7 or -1 also give CANCELED.
			return value < 0 || value >= all.length ? CANCELED : all[value];
		}
	}

	/** A request's answer, by its number. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode fromValue(int value) {
			ResponseCode[] all = values();
			// Example: 0 gives RESULT_OK, and 9 gives RESULT_ERROR.
			return value < 0 || value >= all.length ? RESULT_ERROR : all[value];
		}
	}
}
