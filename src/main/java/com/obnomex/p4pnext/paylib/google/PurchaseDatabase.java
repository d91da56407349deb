/*
 * Ties each purchase request to a random nonce and accepts signed purchase data only for a nonce
 * that is still outstanding. generateNonce records a nonce before a request is sent.
 * parsePurchases checks the signature, and readOrders then matches and consumes the nonce and
 * turns each order into a PurchaseInfo. The nonce set is static and guarded by the class lock, so
 * threads share it, and it is lost when the process ends. Each nonce is accepted once, so the same
 * data given again returns null.
 */
package com.obnomex.p4pnext.paylib.google;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.config.BillingConstants;
import com.obnomex.p4pnext.paylib.google.billing.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks and reads the Market's signed purchase data. Data is taken only when its signature holds
 * under the store's public key (AppConfig.storeName) and it answers a nonce this app sent.
 */
public class PurchaseDatabase {

	private static final HashSet<Long> knownNonces = new HashSet<Long>();
	private static final SecureRandom random = new SecureRandom();

	public static class PurchaseInfo {
		public String notifyId;
		/**
		 * Fully qualified because the simple name BillingConstants is imported from the config
		 * package.
		 */
		public com.obnomex.p4pnext.paylib.google.BillingConstants.PurchaseState state;
		public String productId;
		public String signedData;
		public long orderId;
		public String signature;
	}

	public static synchronized long generateNonce() {
		long nonce = random.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		knownNonces.remove(nonce);
	}

	private static synchronized boolean isNonceKnown(long nonce) {
		return knownNonces.contains(nonce);
	}

	/**
	 * Returns null when the signature does not hold under the store's key; otherwise as readOrders.
	 */
	public static List<PurchaseInfo> parsePurchases(String signedData, String signature) {
		if (signedData == null || signature == null || !verify(signedData, signature)) {
			return null;
		}
		return readOrders(signedData, signature);
	}

	/**
	 * Reads signed data whose signature already held: null when it answers no nonce of this app
	 * or does not parse, otherwise one PurchaseInfo per order. The nonce is used up.
	 */
	public static List<PurchaseInfo> readOrders(String signedData, String signature) {
		try {
			JSONObject json = new JSONObject(signedData);
			// optLong gives 0 when nonce is absent, and that matches only if generateNonce once
			// returned 0.
			long nonce = json.optLong("nonce");
			if (!isNonceKnown(nonce)) {
				return null;
			}
			// Removed before the orders are read, so a parse failure below still uses up the
			// nonce.
			removeNonce(nonce);
			JSONArray orders = json.optJSONArray("orders");
			List<PurchaseInfo> result = new ArrayList<PurchaseInfo>();
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseInfo info = new PurchaseInfo();
				// The null fallback keeps notifyId null when notificationId is absent.
				info.notifyId = order.optString("notificationId", null);
				// purchaseState and productId are required; one bad order makes the whole call
				// return null.
				info.state = com.obnomex.p4pnext.paylib.google.BillingConstants.PurchaseState.fromValue(order.getInt("purchaseState"));
				info.productId = order.getString("productId");
				info.orderId = order.optLong("orderId");
				info.signedData = signedData;
				info.signature = signature;
				result.add(info);
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean verify(String signedData, String signature) {
		try {
			// The key is rebuilt from AppConfig.instance.storeName on every call, and a decode or
			// key error ends in false.
			PublicKey key = KeyFactory.getInstance(BillingConstants.KEY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.decode(AppConfig.instance.storeName)));
			Signature sig = Signature.getInstance(BillingConstants.SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
