/*
 * Keeps this device's push token and push-enabled flag in a persisted cache and syncs both with a
 * push server over HTTP. create builds the one shared instance and loads saved values.
 * registerToken, fetchPushState and setPushState each start a background thread. That thread needs
 * a push server URL, sends device and app details in the query string, and on an errorCode of OK
 * updates a field and calls save.
 */
package com.obnomex.p4pnext.pushlib;

import com.obnomex.events.EventPoster;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.P4PNextApp;
import com.obnomex.p4pnext.util.BaseCache;
import com.obnomex.p4pnext.util.HttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushClient extends BaseCache {
	/**
	 * Persisted in cache slot 1, and false when load finds no value; written from the background
	 * threads of fetchPushState and setPushState.
	 */
	private boolean pushEnabled;
	/**
	 * Null until the server accepts a token or a saved one is loaded; kept in cache slot 2 as an
	 * empty string when null.
	 */
	private String token;
	private static PushClient instance = null;
	
	/**
	 * Replaces any earlier instance even when load fails, so getInstance returns the new object;
	 * the result only tells whether saved values were read.
	 */
	public static boolean create(String file, byte[] pw) {
		instance = new PushClient(file, pw);
		return instance.load();
	}
	
	public static PushClient getInstance() {
		return instance;
	}
	
	protected PushClient(String file, byte[] pw) {
		super(file, pw);
	}
	
	public void registerToken(final String token) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// send to server!
				try {
					
					// build parameters
					P4PNextApp app = P4PNextApp.getInstance();
					// Without an app, session, config or non-empty push server URL the thread
					// returns before any request, leaving token unchanged.
					if (app == null || P4PNextApp.getInstance().getSession() == null || P4PNextApp.getInstance().getSession().getConfig() == null || P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl() == null || P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl().length() == 0)
						return;
					// The newsstand parameter is sent as 1 when debug logging is on and 0
					// otherwise.
					String newsstand = AppConfig.instance.debugLogging ? "1" : "0";
					String udid = URLEncoder.encode(AppSession.getInstance().getUdid());
					String os_version = URLEncoder.encode(AppSession.getOsVersion());
					String app_version = URLEncoder.encode(AppConfig.instance.getAppVersion(app));
					String device_version = URLEncoder.encode(AppSession.getDeviceModel());
					String appid = URLEncoder.encode(AppConfig.instance.getApplicationId());
					String language = URLEncoder.encode(AppSession.getInstance().getDeviceLanguage());
					String country = URLEncoder.encode(AppSession.getInstance().getStoredLanguage());
					String postData = "opcode=register&token=" + URLEncoder.encode(token) + "&udid=" + udid + "&appid=" + appid + "&newsstand=" + newsstand +"&app_version=" + app_version + "&os_version=" + os_version + "&device_version=" + device_version + "&language=" + language + "&country=" + country + "&os_type=android";
					// The parameters travel in the URL query string of a text fetch, not in a
					// request body.
					HttpClient.Response<String> response = HttpClient.fetchText(P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl() + "?" + postData);
					if (response.isSuccess()) {
						// update token
						String data = response.getBody();
						JSONObject json = new JSONObject(data);
						// getString throws if errorCode is missing, which the catch below absorbs,
						// so only an explicit OK, in any letter case, stores the token.
						if (json.getString("errorCode").equalsIgnoreCase("OK")) {
							PushClient.this.token = token;
							save();
						}
					}
				} catch(Exception e) {
				}
				
			}
		}).start();
	}
	
	public boolean refreshPushState() {
		return fetchPushState(null);
	}
	
	/**
	 * Returns pushEnabled as it stands at call time, before the thread has fetched anything; the
	 * fresh value arrives later through the event and the listener, both on the background thread.
	 */
	public boolean fetchPushState(final PushStateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// send to server!
				try {
					// build parameters
					P4PNextApp app = P4PNextApp.getInstance();
					if (app == null || P4PNextApp.getInstance().getSession() == null || P4PNextApp.getInstance().getSession().getConfig() == null || P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl() == null || P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl().length() == 0)
						return;
					String newsstand = AppConfig.instance.debugLogging ? "1" : "0";
					String udid = URLEncoder.encode(AppSession.getInstance().getUdid(), "utf-8");
					String os_version = URLEncoder.encode(AppSession.getOsVersion(), "utf-8");
					String app_version = URLEncoder.encode(AppConfig.instance.getAppVersion(app), "utf-8");
					String device_version = URLEncoder.encode(AppSession.getDeviceModel(), "utf-8");
					String appid = URLEncoder.encode(AppConfig.instance.getApplicationId(), "utf-8");
					String language = URLEncoder.encode(AppSession.getInstance().getDeviceLanguage(), "utf-8");
					String country = URLEncoder.encode(AppSession.getInstance().getStoredLanguage(), "utf-8");
					String postData = "opcode=getpushstate&udid=" + udid + "&appid=" + appid + "&newsstand=" + newsstand +"&app_version=" + app_version + "&os_version=" + os_version + "&device_version=" + device_version + "&language=" + language + "&country=" + country + "&os_type=android";
					HttpClient.Response<String> response = HttpClient.fetchText(P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl() + "?" + postData);
					if (response.isSuccess()) {
						// update push state
						String data = response.getBody();
						JSONObject json = new JSONObject(data);
						if (json.getString("errorCode").equalsIgnoreCase("OK")) {
							// Any state other than true, in any letter case, counts as disabled;
							// for example "TRUE" enables and "1" disables.
							pushEnabled = json.getString("state").equalsIgnoreCase("true") ? true : false;
							save();
							EventPoster.post("evPushStateUpdated", new Boolean(pushEnabled));
							
							if (listener != null) {
								listener.onPushStateChanged(pushEnabled);
							}
						}
					}
				} catch (Exception e) {
				}
				
			}
		}).start();
		
		return pushEnabled;
	}
	
	public void setPushState(final boolean v, final PushStateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// send to server!
				try {
					// build parameters
					P4PNextApp app = P4PNextApp.getInstance();
					if (app == null || P4PNextApp.getInstance().getSession() == null || P4PNextApp.getInstance().getSession().getConfig() == null || P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl() == null || P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl().length() == 0)
						return;
					String newsstand = AppConfig.instance.debugLogging ? "1" : "0";
					String udid = URLEncoder.encode(AppSession.getInstance().getUdid(), "utf-8");
					String os_version = URLEncoder.encode(AppSession.getOsVersion(), "utf-8");
					String app_version = URLEncoder.encode(AppConfig.instance.getAppVersion(app), "utf-8");
					String device_version = URLEncoder.encode(AppSession.getDeviceModel(), "utf-8");
					String appid = URLEncoder.encode(AppConfig.instance.getApplicationId(), "utf-8");
					String language = URLEncoder.encode(AppSession.getInstance().getDeviceLanguage(), "utf-8");
					String country = URLEncoder.encode(AppSession.getInstance().getStoredLanguage(), "utf-8");
					String postData = "opcode=" + (v ? "setpushstateon" : "setpushstateoff") + "&udid=" + udid + "&appid=" + appid + "&newsstand=" + newsstand +"&app_version=" + app_version + "&os_version=" + os_version + "&device_version=" + device_version + "&language=" + language + "&country=" + country + "&os_type=android";
					HttpClient.Response<String> response = HttpClient.fetchText(P4PNextApp.getInstance().getSession().getConfig().getPushServerUrl() + "?" + postData);
					if (response.isSuccess()) {
						// update push state
						String data = response.getBody();
						JSONObject json = new JSONObject(data);
						if (json.getString("errorCode").equalsIgnoreCase("OK")) {
							// The local flag changes only after the server confirms, so a rejected
							// request leaves the previous value in place.
							pushEnabled = v;
							save();
							EventPoster.post("evPushStateSaved", new Boolean(pushEnabled));
							
							if (listener != null) {
								listener.onPushStateChanged(pushEnabled);
							}
							// Returning here skips the failure event, which fires after a failed
							// response, a non-OK errorCode or an exception, but not after the
							// early return for a missing URL.
							return;
						}
					}
				} catch (Exception e) {
				}
				EventPoster.post("evPushStateSaveFailed", new Boolean(pushEnabled));
			}
		}).start();
	}
	
	@Override
	public synchronized boolean save() {
		boolean ret = false;
		try {
			// A null token is written as an empty string, which load turns back into null.
			if (token == null)
				putString(2, "");
			else
				putString(2, token);
			putBoolean(1, pushEnabled);
			// Any Throwable from writing or saving is absorbed and reported only as a false
			// result.
			ret = super.save();
		} catch(Throwable e) {}
		return ret;
	}
	
	@Override
	public synchronized boolean load() {
		boolean ok = true;
		// If the base load fails, token and pushEnabled keep their current values and false is
		// returned.
		if (super.load()) {
			token = getString(2, null);
			
			if (token != null && token.length() == 0)
				token = null;
			
			pushEnabled = getBoolean(1, false);
		} else
			ok = false;
		return ok;
	}
	
	public boolean isRegistered() {
		// True after the server accepted a token in registerToken or a non-empty token was loaded.
		return token != null;
	}
	
	public interface PushStateListener {
		/**
		 * Called on the background thread that got the server reply, and only when the server
		 * answered OK.
		 */
		public void onPushStateChanged(boolean enabled);
	}
}
