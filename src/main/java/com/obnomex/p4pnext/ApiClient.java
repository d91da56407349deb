/*
 * Wraps four server calls: registration, activation check, purchase submission and payment
 * listing. Each one sends parameters through HttpClient and reads a JSON array whose first object
 * carries a "status" that counts as success when it equals "ok", ignoring case. Each outcome is
 * wrapped in a Result. Submission and listing take the udid and stored app id from AppSession, and
 * registration compares its answer with that stored id. Each call catches its own exceptions, so
 * callers check Result.success and the value's fields rather than catching anything.
 */
package com.obnomex.p4pnext;

import android.annotation.SuppressLint;

import com.obnomex.p4pnext.util.HttpClient;
import com.obnomex.p4pnext.pushlib.PushClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ApiClient {
	
	/**
	 * Uses the default locale and time zone, and is used only to parse the server's currentDate in
	 * submitPurchase.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Parses day-only dates, both the server's startDate and each PurchaseRecord's purchase date.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * The server's "error" string is turned into one of these with valueOf, so it must match a
	 * name exactly; any other string throws, and register then reports success false.
	 */
	public static enum ErrorCode {
		GENERAL_ERROR,
		APP_NOT_FOUND,
		APP_INACTIVE
	}
	
	public static class RegistrationInfo {
		public boolean appMatches = false;
		public boolean isNew = false;
		public boolean isReset = false;
		public boolean appChanged = false;
		public String appId = null;
		public ErrorCode error = null;
		public boolean success = false;
		
		public RegistrationInfo() {
		}
		
		/**
		 * Expects the body to be a JSON array whose first element holds status, appId, new and
		 * reset; a missing key throws JSONException to the caller.
		 */
		public RegistrationInfo(String responseBody) throws JSONException {
			JSONArray arr = new JSONArray(responseBody);	
			final JSONObject obj = arr.getJSONObject(0);
			
			success = obj.getString("status").equalsIgnoreCase("ok");
			if (success) {
				appId = obj.getString("appId");
				isNew = obj.getInt("new") == 1;
				isReset = obj.getInt("reset") == 1;
				
				// For a new or reset registration, the server's appId is taken as matching without
				// any comparison.
				if (isNew || isReset) {
					appMatches = true;
					appChanged = false;
				} else {
					// Otherwise the server's id is compared with the stored one, ignoring case, so
					// a stored "ABC" and a server "abc" match; a null stored id always counts as
					// changed.
					String currentAppId = AppSession.getInstance().getAppId();
					appChanged = (currentAppId == null || !currentAppId.equalsIgnoreCase(appId));
					appMatches = !appChanged;
				}
				
			} else {
				error = ErrorCode.valueOf(obj.getString("error"));
			}
		}
	}
	
	
	public static class ActivationResult {
		public boolean ok = false;
		public String appId = null;
		public String udid = null;
		public String error = null;
	}
	
	public static class Subscription {
		public boolean valid = false;
		public String productId;
		public int days;
		public Date startDate;
		public Date endDate;
		public Date currentDate;
		public int appCompId;
		public String itemId;
		public String verify;
	}
	
	public static class PurchaseRecord {
		public String purchaseDateText;
		public Date purchaseDate;
		public int days;
		
		/**
		 * A text that does not parse leaves purchaseDate null, while the raw text is still kept.
		 */
		public PurchaseRecord(String purchaseDateText, int days) {
			this.purchaseDateText = purchaseDateText;
			this.days = days;
			try {
				this.purchaseDate = dateFormat.parse(purchaseDateText);
			} catch (Throwable t) {
				//-- will be null
			}
		}
	}
	
	public static class Payment {
		public int days;
		public String productId;
		public Vector<PurchaseRecord> purchases;
		public int appId;
		/**
		 * -1 means no component; submitPurchase leaves appCompId out of the request when it is -1.
		 */
		public int appCompId = -1;
		public String itemId = null;
	}

	
	/**
	 * success starts true, so a call must set it false explicitly; value may still be set when
	 * success is false.
	 */
	public static class Result<T> {
		public boolean success = true;
		public T value;
	}
	
	public static Result<RegistrationInfo> register(String url, String udid, String appId) {
		Result<RegistrationInfo> result = new Result<RegistrationInfo>();
		
		try {
			HashMap<String, String> cache = new HashMap<String, String>();
			cache.put("udid", udid);
			cache.put("applicationId", appId);

			boolean pushBlocked = false;
			boolean pushRegistered = false;
			
			// With no push client, or one that is not registered, messages are reported as
			// blocked; a registered client is blocked when refreshPushState returns false.
			if (PushClient.getInstance() != null && PushClient.getInstance().isRegistered()) {
				pushRegistered = true;
				pushBlocked = !PushClient.getInstance().refreshPushState();
			} else {
				pushBlocked = true;
			}
			
			cache.put("pshSrvRegistered", "" + (pushRegistered ? "1" : "0"));
			cache.put("pshMsgBlocked", "" + (pushBlocked ? "1" : "0"));
			
			// The third argument is true outside staging mode.
			HttpClient.Response<String> response = HttpClient.fetchWithMap(url, cache, !AppConfig.stagingMode);
			if (response.isHttpOk()) {
				result.value = new RegistrationInfo(response.getBody());
				result.success = true;
			} else {
				// A non-OK HTTP status still yields a RegistrationInfo, carrying GENERAL_ERROR.
				result.value = new RegistrationInfo();
				result.success = false;
				result.value.error = ErrorCode.GENERAL_ERROR;
			}
		} catch (Throwable t) {
			// If the RegistrationInfo constructor throws, value stays null.
			result.success = false;
		}
		
		return result;
	}
	
	
	public static Result<ActivationResult> checkActivation(String url, String appId, String udid) {
		Result<ActivationResult> result = new Result<ActivationResult>();
		
		// udid and appId are appended as they are, with no URL encoding.
		url += "?udid="+udid+"&appid="+appId;
		try {
			result.value = new ActivationResult();
			result.value.appId = appId;
			result.value.udid = udid;
			
			HttpClient.Response<String> response = HttpClient.fetchText(url);
			if (response.isHttpOk()) {
				JSONArray arr = new JSONArray(response.getBody());
				JSONObject obj = arr.getJSONObject(0);
				result.value.ok = obj.getString("status").equalsIgnoreCase("ok");
				if (!result.value.ok) {
					// A reply without an "error" key reports the text "error".
					result.value.error = obj.optString("error", "error");
				}
				
				// success only means the reply was read; whether activation holds is in value.ok.
				result.success = true;
			} else {
				result.success = false;
			}
			
			
		} catch (Throwable t) {
			result.success = false;
		}
		
		return result;
	}
	
	
	public static Result<Subscription> submitPurchase(String applicationId, String productId, int days, int appCompId, String itemId, Date startDate, String receiptOrSignature, String url, String gpToken, String originalStoreProduct) {
		Result<Subscription> result = new Result<Subscription>();
		result.value = new Subscription();
		result.value.appCompId = appCompId;
		result.value.itemId = itemId;
		result.value.productId = productId;

		// The German locale fixes how the request dates are formatted, whatever the device locale
		// is.
		SimpleDateFormat storeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// The request's endDate is startDate plus days; with days of 0 it equals startDate.
		calendar.add(Calendar.DATE, days);
		Date endDate = calendar.getTime();
		
		HashMap<String, String> cache = new HashMap<String, String>();
		try {
			cache.put("applicationId", applicationId);
			cache.put("udid", AppSession.getInstance().getUdid());
			cache.put("appId", AppSession.getInstance().getAppId());
			if (appCompId != -1) {
				cache.put("appCompId", appCompId + "");
			}
			cache.put("productId", productId);
			cache.put("itemId", itemId);
			cache.put("otherInfo", "-");
			cache.put("price", "-");
			// Only the three dates are URL-encoded; the receipt, token and other values go as they
			// are.
			cache.put("purchaseDate", URLEncoder.encode(storeFormat.format(new Date()), "UTF-8"));

			cache.put("startDate", URLEncoder.encode(storeFormat.format(startDate), "UTF-8"));
			cache.put("endDate", URLEncoder.encode(storeFormat.format(endDate), "UTF-8"));
			
			cache.put("days", "" + days);
			cache.put("receipt", receiptOrSignature);
			cache.put("gpToken", gpToken);
			cache.put("originalStoreProduct", originalStoreProduct);
			cache.put("isValid", "1");
		} catch (UnsupportedEncodingException e) {
			// With a null map no request is sent, and the result keeps its defaults: success true
			// and valid false.
			cache = null;
		}

		if (cache != null) {
			try {

				HttpClient.Response<String> response = HttpClient.fetchWithMap(url, cache,	!AppConfig.stagingMode);
				if (response.isHttpOk()) {
					String resp = response.getBody();
					
					// success means the reply was parsed; valid is set true only when the status
					// is ok and every field parsed.
					result.success = true;
					result.value.valid = false;
					
					JSONArray arr = new JSONArray(resp);
					JSONObject obj = arr.getJSONObject(0);
					if (obj.getString("status").equalsIgnoreCase("ok")) {
						Calendar cal = Calendar.getInstance();
						result.value.currentDate = dateTimeFormat.parse(obj.getString("currentDate"));
						result.value.startDate = dateFormat.parse(obj.getString("startDate"));
						result.value.days = obj.getInt("days");
						
						cal.setTime(result.value.startDate);
						// The returned endDate is worked out from the server's startDate and days,
						// not from the endDate that was sent.
						cal.add(Calendar.DAY_OF_YEAR, result.value.days);
						result.value.endDate = cal.getTime();
						
						if (obj.has("verify")) {
							result.value.verify = obj.getString("verify");
						}
						
						// getString never yields null, so this catches only a reply with no
						// "verify" key, which is stored as "no".
						if (result.value.verify == null) {
							result.value.verify = "no";
						}
						
						result.value.valid = true;
					}
				} else {
					result.success = false;
				}
			} catch (Exception e) {
				result.success = false;
			}
		}
		
		return result;
	}
	
	
	public static Result<List<Payment>> getPayments(String url, String applicationId) {
		Result<List<Payment>> result = new Result<List<Payment>>();
		// An empty list is set first, so a failed call still returns a non-null value.
		result.value = new Vector<Payment>();
		
		Map<String, String> cache = new HashMap<String, String>();
		cache.put("applicationId", applicationId);
		cache.put("udid", AppSession.getInstance().getUdid());
		cache.put("appId", AppSession.getInstance().getAppId());
		
		HttpClient.Response<String> response;
		String resp;
		
		try {
			response = HttpClient.fetchWithMap(url, cache, !AppConfig.stagingMode);
			if (!response.isHttpOk()) {
				result.success = false;
				return result;
			}
			resp = response.getBody();
		} catch (Exception e) {
			result.success = false;
			return result;
		}
		
		// A reply that cannot be parsed, or a status other than ok, leaves success true with the
		// empty list.
		try {
			JSONArray arr = new JSONArray(resp);
			JSONObject obj = arr.getJSONObject(0);
			if (obj.getString("status").equalsIgnoreCase("ok")) {
				JSONArray payArr = obj.getJSONArray("payments");
				result.value = parsePayments(payArr);
			}
			
		} catch (Exception ex) {
			// ignore
		}
		
		return result;
	}
	
	
	/**
	 * Builds one Payment per array element, in order; any element that cannot be read aborts the
	 * whole list.
	 */
	private static List<Payment> parsePayments(JSONArray payArr) throws JSONException {
		List<Payment> payments = new ArrayList<ApiClient.Payment>();
		for (int i = 0; i < payArr.length(); i++) {
			JSONObject pys = payArr.getJSONObject(i);
			Payment payment = new Payment();
			// days arrives as a string; a non-numeric value throws NumberFormatException, which
			// getPayments' catch also absorbs.
			payment.days = Integer.parseInt(pys.getString("days"));
			payment.productId = pys.getString("productId");
			payment.appId = pys.getInt("appId");
			// A missing appCompId becomes 0 rather than -1, and a missing itemId becomes an empty
			// string.
			payment.appCompId = pys.optInt("appCompId");
			payment.itemId = pys.optString("itemId");
			payment.purchases = new Vector<ApiClient.PurchaseRecord>();
			// Each payment gets exactly one PurchaseRecord, built from the same days value as the
			// payment.
			payment.purchases.add(new PurchaseRecord(pys.getString("purchaseDate"), Integer.parseInt(pys.getString("days"))));
			payments.add(payment);
		}
		return payments;
	}
}
