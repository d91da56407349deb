package com.obnomex.p4pnext.paylib.google;

import android.content.Context;

/**
 * Purchase data is enrolled for dispatch to a purchase data handler. 
 * <br>
 * Each purchase is handed to the {@link PurchaseUpdateHandler} on its own thread; the handler is
 * released once all pending purchases were handled. <br>
 * 
 * 
 * @see PurchaseUpdateHandler
 */
public class BillingDispatcher {

	/** Number of purchases still to be handled */
	private static int pendingCount = 0;
	
	/** The Purchase Update Handler */
	private static PurchaseUpdateHandler handler;

	/**
	 * Releases the handler.
	 */
	public static synchronized void reset() {
		handler = null;
	}
	
	/**
	 * Hands purchase data to the {@link PurchaseUpdateHandler} on a background thread.
	 * 
	 * @param context The calling context
	 * @param state The state of the purchase
	 * @param productId The product id of the product purchased
	 * @param signedData The signed data of the product's purchase data
	 * @param orderId The order reference number of the purchase
	 * @param signature The signature of the purchase
	 */
	public static void dispatch(final Context context, final BillingConstants.PurchaseState state, final String productId, final String signedData, final long orderId, final String signature) {
		new Thread (
				new Runnable() {
					@Override
					public void run() {
						// Every thread locks the class, so handler calls run one at a time, though
						// in no fixed order.
						synchronized (BillingDispatcher.class) {
							// With no handler, the update is dropped and the count stays
							// unchanged.
							if (handler != null) {
								handler.onPurchaseState(state, productId, orderId, signature, signedData);
								pendingCount--;
								// Releases the handler after the last expected purchase. For
								// example, a count of 2 releases it on the second handled update.
								if (pendingCount == 0) {
									reset();
								}
							}
						}
					}				
				}
		).start();
	}

	/**
	 * 
	 * @param count The number of purchases about to be dispatched
	 */
	public static void setPendingCount(int count) {
		// Replaces any count left over; it does not add to it. Set it before the first dispatch of
		// a batch.
		pendingCount = count;
	}

	/**
	 * Lets the {@link PurchaseUpdateHandler} finish the current order. 
	 */
	public static void flush() {		
		// Leaves the handler and the pending count unchanged.
		if (handler != null) {
			handler.finish();
		}
	}
}
