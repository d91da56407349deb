/*
 * Wraps the account server's endpoints: each static call builds a URL from the app's base URL,
 * sends it through HttpClient (or OkHttp directly for login and logout), and turns the reply into
 * a result object. All result classes extend BaseResponse, which reads the HTTP status and the
 * JSON envelope of status, msg and id. When the status was ok, subclasses then pull users,
 * sessions or confirmation text from the same JSON. The parse helpers fill the plain User, Session
 * and Subscription holders and share one locked date format. Every call catches any Throwable,
 * logs it and returns a default result instead of throwing, so callers only need to inspect
 * success and resultCode.
 */
package com.prirador.account;

import android.util.Log;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.util.HttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AccountApi {

	public static final String LOG_TAG = AccountApi.class.getSimpleName();

	/**
	 * Shared by parseDate and formatDate. SimpleDateFormat keeps mutable state while it works, so
	 * both lock on this instance. The Z pattern expects an RFC 822 offset such as +0100.
	 */
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Returns null when parsing fails for any reason, including a null or empty string. optString
	 * yields an empty string for a missing key, so missing timestamps become null dates.
	 */
	public static Date parseDate(String date) {
		try {
			synchronized (DATE_FORMAT) { return DATE_FORMAT.parse(date); }
		} catch (Throwable e) {}
		return null;
	}

	/**
	 * Returns null instead of throwing when the date is null or formatting fails;
	 * registerNewPurchase then puts that null into its parameter map.
	 */
	public static String formatDate(Date date) {
		try {
			synchronized (DATE_FORMAT) { return DATE_FORMAT.format(date); }
		} catch (Throwable e) {}
		return null;
	}

	/**
	 * UNDEFINED means there is no parsed verdict: the request failed, the body was empty, or the
	 * object came from a no-argument constructor after an exception.
	 */
	public enum ResultCode {
		UNDEFINED, OK, ERROR
	}

	static public class BaseResponse {
		/**
		 * shows if the request itself went through
		 */
		public boolean success = false;
		/**
		 * the result of the operation as provided by the server
		 */
		public ResultCode resultCode = ResultCode.UNDEFINED;
		/**
		 * if the result is not ok, there may be a message to display
		 */
		public String message;
		/**
		 * the id returned from the api, if any
		 */
		public String id;

		/**
		 * the http code we received from the server
		 */
		public int httpCode = -1;

		/**
		 * Parsed body kept for subclass constructors, which read their extra fields from it after
		 * super returns. It stays null when the request failed or the body was empty, which is why
		 * subclasses only touch it when resultCode is OK.
		 */
		protected JSONObject json;
		
		
		/**
		 * Leaves the defaults (success false, UNDEFINED, httpCode -1) in place to stand for a call
		 * that threw before any reply was parsed.
		 */
		public BaseResponse() { 
		}

		/**
		 * Throws JSONException when a non-empty body is not a JSON object or lacks status, or when
		 * a non-ok status lacks msg; every caller here catches that and falls back to the empty
		 * constructor. Example: status OK with id 7 gives resultCode OK and id 7, since the match
		 * ignores case, while status fail with msg x gives ERROR and message x.
		 */
		public BaseResponse(HttpClient.Response<String> result) throws JSONException {
			this.httpCode = result.getStatusCode();
			this.success = result.isSuccess();
			// A failed transfer leaves resultCode UNDEFINED and the body unread.
			if (success) {
				// An empty successful body counts as UNDEFINED rather than ERROR, which LoginTask
				// accepts as a successful unregister.
				if (result.getBody() == null || result.getBody().length() == 0) {
					this.resultCode = ResultCode.UNDEFINED;
				} else {
					json = new JSONObject(result.getBody());
					// optString gives an empty string, not null, when id is absent.
					this.id = json.optString("id");
					if (json.getString("status").equalsIgnoreCase("ok")) {
						this.resultCode = ResultCode.OK;
					} else {
						this.resultCode = ResultCode.ERROR;
						this.message = json.getString("msg");
					}
				}
			}
		}
	}

	static public class AccountIdResult extends BaseResponse {

		// "user":{
		public User user;

		public AccountIdResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				// A reply without a user object leaves user null, because optJSONObject returns
				// null and parseUser turns the resulting exception into null.
				this.user = parseUser(json.optJSONObject("user"));
			}
		}

		public AccountIdResult() {
		}

	}

	static public class AccountDetailsResult extends BaseResponse {

		// "user":{
		public User user;

		public AccountDetailsResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				this.user = parseUser(json.optJSONObject("user"));
			}
		}

		public AccountDetailsResult() {
		}

	}

	static public class AccountsResult extends BaseResponse {

		List<User> users;

		public AccountsResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				// Set to an empty list whenever the status is ok, even without a users array, so
				// callers can iterate it after checking resultCode; otherwise it stays null.
				users = new ArrayList<User>();
				JSONArray userList = json.optJSONArray("users");
				if (userList != null) {
					for (int i = 0; i < userList.length(); i++) {
						users.add(parseUser(userList.getJSONObject(i)));
					}
				}
			}
		}

		public AccountsResult() {
		}

	}

	static public class SessionsResult extends BaseResponse {

		public List<Session> sessions;

		public SessionsResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				JSONArray sessionList = json.optJSONArray("sessions");
				if (sessionList != null) {
					// Unlike AccountsResult, the list is only created when the sessions array
					// exists, so an ok reply without it leaves sessions null.
					sessions = new ArrayList<Session>();				
					for (int i = 0; i < sessionList.length(); i++) {
						// An entry lacking device_id or active comes back from parseSession as
						// null and is still added.
						sessions.add(parseSession(sessionList.getJSONObject(i)));
					}
				}
			}
		}

		public SessionsResult() {
		}

	}

	static public class WebActivateResult extends BaseResponse {

		public User user;
		public String confirmMsg;

		public WebActivateResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				this.user = parseUser(json.optJSONObject("user"));
				this.confirmMsg = json.optString("confirm_msg");
			}
		}

		public WebActivateResult() {
		}

	}

	static public class RegisterSessionResult extends BaseResponse {

		public RegisterSessionResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				this.session = parseSession(json.optJSONObject("session"));
			}
		}

		public RegisterSessionResult() {
		}

		public Session session;
	}
	
	static public class RegisterAccountResult extends BaseResponse {

		public RegisterAccountResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				this.user = parseUser(json.optJSONObject("user"));
				this.confirmMsg = json.optString("confirm_msg");
			}
		}

		public RegisterAccountResult() {
		}

		public User user;
		public String confirmMsg;
	}

	static public class RegisterPurchaseResult extends BaseResponse {

		public RegisterPurchaseResult(HttpClient.Response<String> result) throws JSONException {
			super(result);
			if (resultCode == ResultCode.OK) {
				this.user = parseUser(json.optJSONObject("user"));
			}
		}

		public RegisterPurchaseResult() {
		}

		public User user;
	}

	static public class LoginResult extends BaseResponse {

		String redirectLocation;
		List<String> cookies;

		/**
		 * Built from a raw OkHttp response rather than HttpClient. A 200 or 302 counts as OK with
		 * success true. A 404 becomes ERROR but success stays true, marking a refusal by the
		 * server. A 500 or any other code leaves success false.
		 */
		public LoginResult(Response result, List<String> savedCookies) {
			httpCode = result.code();
			if (httpCode == 200 || httpCode == 302) {
				resultCode = ResultCode.OK;
				success = true;
				// A missing Location header falls back to the app's home URL.
				redirectLocation = result.header("Location");
				// Keeps the caller's list itself, which holds the cookie strings the
				// CookieCollector gathered during this call.
				cookies = savedCookies;
				if (redirectLocation == null) {
					redirectLocation = GeApp.getInstance().getHomeUrl();
				}
			} else {
				resultCode = ResultCode.ERROR;
				if (httpCode >= 400 && httpCode < 500) {
					success = true;
				}
			}
		}

		public LoginResult() {
		}
	}

	/**
	 * Maps a user JSON object field by field. The opt getters make missing keys give empty
	 * strings, false or 0 rather than failing. A null json makes the first opt call throw, which
	 * is caught and returns a null user. The raw object is kept so fields not mapped here stay
	 * reachable.
	 */
	public static User parseUser(JSONObject json) {
		try {
			User user = new User();
			user.raw = json;
			user.activeOrder = parseSubscription(json.optJSONObject("active_order"));
			user.endOfSubscription = parseDate(json.optString("end_of_subscription"));
			user.position = json.optString("position");
			user.lastAppLoginAt = parseDate(json.optString("last_app_login_at"));
			user.createdAt = parseDate(json.optString("created_at"));
			user.isCreatedViaApp = json.optBoolean("is_created_via_app");
			user.company = json.optString("company");
			user.salutationTransKeys = json.optJSONObject("salutation_trans_keys");
			user.firstName = json.optString("first_name");
			user.updatedAt = parseDate(json.optString("updated_at"));
			user.isAnonymous = json.optBoolean("is_anonymous");
			user.id = json.optString("id");
			user.lastName = json.optString("last_name");
			user.gender = json.optInt("gender");
			user.salutation = json.optString("salutation");
			user.email = json.optString("email");
			// Looks salutationText up in salutation_trans_keys using the salutation value; if the
			// map or the key is missing, it stays null without dropping the user.
			try {
				user.salutationText = user.salutationTransKeys.getString(user.salutation);
			} catch (Throwable t) {}
			return user;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * device_id and active are required: getString and getBoolean throw on a missing key, which
	 * turns the whole session into null. The nested user is optional and may be null.
	 */
	public static Session parseSession(JSONObject json) {
		try {
			Session session = new Session();
			session.deviceId = json.getString("device_id");
			session.active = json.getBoolean("active");
			session.user = parseUser(json.optJSONObject("user"));
			return session;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Called with null when a user has no active_order, which makes the result null. A missing
	 * guid becomes an empty string, which LoginTask compares with a purchase store transaction id.
	 */
	public static Subscription parseSubscription(JSONObject json) {
		try {
			Subscription subscription = new Subscription();
			subscription.subscriptionGuid = json.optString("app_subscription_guid", "");
			subscription.startDate = parseDate(json.optString("start_date"));
			subscription.endDate = parseDate(json.optString("end_date"));
			subscription.trial = json.optBoolean("trial", false);
			subscription.price = json.optString("price");
			subscription.deviceId = json.optString("device_id");
			return subscription;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * get the user id for an email address
	 * @param email the email address entered by the user
	 * @param password the password entered by the user
	 * @return the response object
	 */
	public static AccountIdResult getAccountId(String email, String password) {
		try {
			// The credentials go in the form body, never in the URL.
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", email);
			params.put("password", password);
			String url = GeApp.getInstance().getBaseUrl() + "getAccountId";
			HttpClient.Response<String> result = HttpClient.fetchWithMap(url, params, true);
			return new AccountIdResult(result);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "getAccountId", e);
		}
		// Reached only when the try block threw; returns the default result with success false.
		return new AccountIdResult();
	}
	
	public static AccountDetailsResult getAccountDetails(String userId) {
		AccountDetailsResult details;
		try {
			//?user_id=<user_id> 
			String url = GeApp.getInstance().getBaseUrl() + "getAccountDetails?user_id=" + userId;
			HttpClient.Response<String> result = HttpClient.fetchWithClient(url, true);
			details = new AccountDetailsResult(result);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "getAccountDetails", e);
			details = new AccountDetailsResult();
		}
		return details;
	}

	/**
	 * get the users for an app subscription
	 * @param subscriptionId the subscription id
	 * @return the response object with the list of users
	 */
	public static AccountsResult getAccountsByPurchase(String subscriptionId) {
		AccountsResult user;
		try {
			//?subscription_id=<subscription_id> 
			String url = GeApp.getInstance().getBaseUrl() + "getAccountsByPurchase?subscription_id=" + subscriptionId;
			HttpClient.Response<String> result = HttpClient.fetchWithClient(url, true);
			// An exception while fetching or parsing is logged, and the caller gets an
			// AccountsResult whose users list is null.
			user = new AccountsResult(result);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "getAccountsByPurchase", e);
			user = new AccountsResult();
		}
		return user;
	}
	
	public static RegisterAccountResult registerNewAccount(String deviceId) {
		RegisterAccountResult user;
		try {
			//?device_id=<device_id>
			String url = GeApp.getInstance().getBaseUrl() + "registerNewAccount?device_id=" + deviceId;
			HttpClient.Response<String> result = HttpClient.fetchQuery(url, true);
			user = new RegisterAccountResult(result);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "registerNewAccount", e);
			user = new RegisterAccountResult();
		}
		return user;
	}
	
	/**
	 * @param userId
	 * @param subscriptionId
	 * @param productId
	 * @param purchaseDate start date of the purchase
	 * @param expirationDate end date of the purchase
	 * @return a RegisterPurchaseResult object
	 */
	public static RegisterPurchaseResult registerNewPurchase(String userId, String subscriptionId, String productId, Date purchaseDate, Date expirationDate) {
		RegisterPurchaseResult result;
		try {
			String url = GeApp.getInstance().getBaseUrl() + "registerNewPurchase";
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_id", userId);
			params.put("subscription_id", subscriptionId);
			params.put("product_id", productId);
			// formatDate returns null for a null date, so a missing purchase or expiration date is
			// sent as a null map value.
			params.put("start_date", formatDate(purchaseDate));
			params.put("end_date", formatDate(expirationDate));
			HttpClient.Response<String> response = HttpClient.fetchWithMap(url, params, true);
			result = new RegisterPurchaseResult(response);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "registerNewPurchase", e);
			result = new RegisterPurchaseResult();
		}
		return result;
	}
	
	/**
	 * Captures the cookies a login response sets, as strings from Cookie.toString, instead of
	 * storing them for later requests. loadForRequest hands back the cookies list, which this
	 * class never adds to.
	 */
	static class CookieCollector implements CookieJar {
		List<String> savedCookies = new ArrayList<>();
		List<Cookie> cookies = new ArrayList<>();
		
		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> urlCookies) {
			for (Cookie ck : urlCookies) {
				String cookie = ck.toString();
				savedCookies.add(cookie);
			}
		}
		
		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			return cookies;
		}
	}
	
	/**
	 * @param userId the user id obtained when the purchase was registered
	 * @return the login result object
	 */
	public static LoginResult login(String userId) {
		LoginResult loginResult;
		try {
			//?user_id=<user_id>
			String url = GeApp.getInstance().getBaseUrl() + "login?user_id=" + userId;

			// Starts from the shared client for the two API hosts and derives a copy with its own
			// cookie jar. The collector therefore sees only this login's cookies, and the shared
			// client's jar stays unchanged.
			OkHttpClient client = HttpClient.getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt);
			CookieCollector cookies = new CookieCollector();

			OkHttpClient newClient = client.newBuilder().cookieJar(cookies).build();
			
			Request request = new Request.Builder()
					.url(url)
					.addHeader("User-Agent", AppConfig.instance.getUserAgent())
					.build();
			
			// execute blocks the calling thread, so login must run off the main thread, as
			// LoginTask does.
			Response response = newClient.newCall(request).execute(); 
			loginResult = new LoginResult(response, cookies.savedCookies);
			// The body is closed only after LoginResult has read the status code and Location
			// header, which releases the connection.
			response.body().close();
			
		} catch (Throwable e) {
			Log.e(LOG_TAG, "login", e);
			loginResult = new LoginResult();
		}
		return loginResult;
	}
	
	public static boolean logout(String userId) {
		boolean result = false;
		try {
			//?user_id=<user_id>
			String url = GeApp.getInstance().getBaseUrl() + "logout?user_id=" + userId;

			OkHttpClient client = HttpClient.getClient(AppConfig.instance.apiUrl, AppConfig.instance.apiUrlAlt);
			
			Request request = new Request.Builder()
					.url(url)
					.addHeader("User-Agent", AppConfig.instance.getUserAgent())
					.build();
			
			Response response = client.newCall(request).execute(); 
			int code = response.code();
			response.body().close();
			// Only 200 counts as logged out; any other status, or an exception, returns false.
			result = code == 200;
			
		} catch (Throwable e) {
			Log.e(LOG_TAG, "logout", e);
		}
		return result;
	}

	/**
	 * @param userId user id after registering a purchase
	 * @param email for the web account
	 * @param password for the web account
	 * @param firstName for the web account
	 * @param lastName for the web account
	 * @param salutation for the web account
	 * @param company for the web account
	 * @return a WebActivateResult object
	 */
	public static WebActivateResult activateWebAccount(String userId, String email, String password, String firstName, String lastName, String salutation, String company) {
		WebActivateResult result;
		try {
			String url = GeApp.getInstance().getBaseUrl() + "activateWebAccount";
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_id", userId);
			params.put("email", email);
			params.put("password", password);
			params.put("first_name", firstName);
			params.put("last_name", lastName);
			params.put("salutation", salutation);
			params.put("company", company);
			HttpClient.Response<String> response = HttpClient.fetchWithMap(url, params, true);
			result = new WebActivateResult(response);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "activateWebAccount", e);
			result = new WebActivateResult();
		}
		return result;
	}
	
	/**
	 * Get a list of session objects for a device id.
	 * 
	 * @param deviceId Device identifier
	 * @return an object containing the array of sessions
	 */
	public static SessionsResult getSessions(String deviceId) {
		SessionsResult result;
		try {
			//?device_id=<device_id>
			String url = GeApp.getInstance().getBaseUrl() + "getSessions?device_id=" + deviceId;
			HttpClient.Response<String> response = HttpClient.fetchWithClient(url, true);
			result = new SessionsResult(response);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "getSessions", e);
			result = new SessionsResult();
		}
		return result;
	}

	/**
	 * Register a new session for a device id and a user id.
	 * @param deviceId Device identifier
	 * @param userId for which to open a session
	 * @return a result object
	 */
	public static RegisterSessionResult registerSession(String deviceId, String userId) {
		RegisterSessionResult result;
		try {
			//?device_id=<device_id>&user_id=<user_id>
			String url = GeApp.getInstance().getBaseUrl() + "registerSession?device_id=" + deviceId + "&user_id=" + userId;
			HttpClient.Response<String> response = HttpClient.fetchQuery(url, true);
			result = new RegisterSessionResult(response);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "registerSession", e);
			result = new RegisterSessionResult();
		}
		return result;
	}
	
	/**
	 * Unregister the session of a user on a device.
	 * @param deviceId Device identifier
	 * @param userId whose session should be unregistered
	 * @return a response object
	 */
	public static BaseResponse unregisterSession(String deviceId, String userId) {
		BaseResponse result;
		try {
			String url = GeApp.getInstance().getBaseUrl() + "unregisterSession?device_id=" + deviceId + "&user_id=" + userId;
			HttpClient.Response<String> response = HttpClient.fetchQuery(url, true);
			result = new BaseResponse(response);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "unregisterSession", e);
			result = new BaseResponse();
		}
		return result;
	}
	
	public static BaseResponse deleteAccount(String userId) {
		BaseResponse result;
		try {
			String url = GeApp.getInstance().getBaseUrl() + "deleteAccount/" + userId;
			// Sends the user id as a path segment through fetchHead. The reply is parsed like any
			// other, so an empty body gives success with UNDEFINED.
			HttpClient.Response<String> response = HttpClient.fetchHead(url, true);
			result = new BaseResponse(response);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "deleteAccount", e);
			result = new BaseResponse();
		}
		return result;
	}
	
	static public class Session {

		public String deviceId;
		public boolean active;
		public User user;

	}

	/**
	 * Plain holder filled by parseUser. Date fields are null when the server omitted or
	 * misformatted them, and activeOrder is null without an active_order object.
	 */
	static public class User {
		String id,email,firstName,lastName,position;
		int gender;
		String salutation,company;
		String salutationText; // = salutationTransKeys[salutation]
		JSONObject salutationTransKeys;
		JSONObject raw;
		Subscription activeOrder;
		Date lastAppLoginAt,endOfSubscription,updatedAt,createdAt;
		boolean isCreatedViaApp,isAnonymous;

	}

	/**
	 * Filled by parseSubscription; subscriptionGuid is not null once built, since it defaults to
	 * an empty string.
	 */
	static public class Subscription {

		String deviceId;
		String subscriptionGuid;
		Date startDate, endDate;
		boolean trial;
		String price;

	}

}
