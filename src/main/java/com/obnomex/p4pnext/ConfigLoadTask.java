/*
 * Loads the remote app configuration on a background thread and turns it into a ConfigResult,
 * falling back to the copy kept in AppSession. doInBackground hands its Boolean arguments to
 * loadConfig, and onPostExecute passes the outcome to finishLoad on the UI thread. loadConfig
 * resolves the account, may return the current session early, and otherwise fetches configUrl. A
 * fresh or cached result goes through publishResult, which installs it in P4PNextApp and runs
 * billing and licensing. Status codes used: 1 fresh, 2 cached, 3 app changed per license, 100
 * version check failed, -1 no usable cache, -1000 no account.
 */
package com.obnomex.p4pnext;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.obnomex.p4pnext.billing.AppRepository;
import com.obnomex.p4pnext.billing.Product;
import com.obnomex.p4pnext.billing.ServerUrls;
import com.obnomex.p4pnext.util.HttpClient;
import com.obnomex.p4pnext.util.VersionUtils;
import com.obnomex.p4pnext.paylib.BillingProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoadTask extends AsyncTask {

	protected boolean configChanged;
	protected boolean forceReload;
	protected String userToken;

	public ConfigLoadTask(String accountUid) {
		userToken = accountUid;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected Object doInBackground(Object[] o) {
		// Arrays.copyOf into Boolean[] throws ArrayStoreException if any argument is not a
		// Boolean; null entries pass through.
		return loadConfig(java.util.Arrays.copyOf(o, o.length, Boolean[].class));
	}

	@Override
	protected void onPostExecute(Object o) {
		finishLoad((ConfigResult)o);
	}

	@Override

	protected void onPreExecute() {
		super.onPreExecute();
	}

	@SuppressLint("SimpleDateFormat")
	protected ConfigResult loadConfig(Boolean []forced) {
		ConfigResult result = null;
		// A non-null flag plus a token given to the constructor skips the account lookup, session
		// init and reuse checks and goes straight to the fetch; execute(false) with a token sets
		// forceReload to false and still fetches.
		if (forced.length>0 && forced[0]!=null && userToken!=null) {
			forceReload = forced[0];
			}
		else {
			userToken = BillingProvider.getInstance().getAccountUid();
			// Polls at 50 ms intervals on this worker thread; an interrupt is ignored and polling
			// goes on.
			for(int i=200;i>0 && userToken==null;i--) {		// wait max 10 seconds
				try {
					Thread.sleep(50);	
				} catch (Exception e2) {
					}
				userToken = BillingProvider.getInstance().getAccountUid();
			}
			if (userToken==null) {
				return errorResult();
				}
			// When initialize reports a change, the old session is disabled so it fails the
			// isEnabled reuse check, and control always falls through to the fetch.
			boolean changed = AppSession.initialize(P4PNextApp.getInstance().getApplicationContext(), userToken);
			if (changed) {
				forceReload = true;
				if (P4PNextApp.getInstance().getSession()!=null) {
					// force disabling of ALL settings;
					P4PNextApp.getInstance().getSession().disable();
					}
				P4PNextApp.getInstance().onInitialized();
				}
			else {
				// A fresh session (status 1, enabled) is reused while younger than cacheTtl, so
				// one 30 minutes old is returned but one 61 minutes old is not; a cached one
				// (status 2) is reused only while offline.
				result = P4PNextApp.getInstance().getSession();
				if (result!=null && result.getStatus()==1 && 
						result.isEnabled() &&
						result.getElapsedMillis()<AppConfig.instance.cacheTtl) {	// still within cache ttl
						return result;
					}
				else {
					if (result!=null && result.getStatus()==2 && 
							!AppSession.isNetworkAvailable()) {
						return result;
						}
					}
				}
			}

		configChanged =false;
		// Slot 3 remembers the last configUrl; on the first run it is null, equalsIgnoreCase
		// returns false and configChanged becomes true.
		if (!AppConfig.instance.configUrl.equalsIgnoreCase(AppSession.getInstance().getString(3, null))) {
			configChanged = true;
			AppSession.getInstance().putString(3, AppConfig.instance.configUrl);
			}

		if (!AppSession.isNetworkAvailable()) {
			return loadFromCache();
			}
		// network available - fetch config from server

		try {
			HttpClient.Response<String> resp = HttpClient.fetchWithClient(AppConfig.instance.configUrl, !AppConfig.stagingMode);
			if (resp.isHttpOk()) {
				String config = resp.getBody();
				JSONObject asset = new JSONObject(config);
				ServerUrls u = ServerUrls.fromJson(asset);
				// The raw body goes to slot 4, which loadFromCache parses later.
				AppSession.getInstance().putString(4, config);
				result = new ConfigResult(1);
				result.setConfig(u);
				result.setCurrentDate(new SimpleDateFormat("dd-MM-yyyy").parse(asset.getString("currentDate")));
				// A positive comparison returns status 100 before slot 2, the repository and
				// publishResult are touched, so no session callbacks or billing run here;
				// finishLoad still stores the result.
				int vergap = VersionUtils.compareVersionStrings(AppConfig.instance.appVersion, u.getMinVersion()) ;
				if (vergap>0) {
					result.setStatus(100);
					return result; //STOP here on version mismatch	
					}
				// Unparseable or missing timestamps become Date(0), the epoch, instead of failing
				// the load.
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date remoteDate;
				try {
					remoteDate =sd.parse(u.getAppDataConfigUpdateUrl());
					}
				catch (Exception e) {
					remoteDate = new Date(0);
					}
				Date localDate;
				try {
					localDate =sd.parse(AppSession.getInstance().getString(2, null));
					}
				catch (Exception e) {
					localDate = new Date(0);
					}

				AppSession.getInstance().putString(2, u.getAppDataConfigUpdateUrl()); 
				AppRepository repository = AppRepository.fromJson(asset);
				result.setRepository(repository);
				// The session callbacks run before publishResult, and the session is saved only
				// after all of them succeed; an exception anywhere in this block sends control to
				// the cache fallback.
				P4PNextApp.getInstance().onSessionLoaded(result);
				P4PNextApp.getInstance().onSessionUpdated(result);
				publishResult(result);
				AppSession.getInstance().save();
				}
			else {
				// A non-OK HTTP status gets the same cache fallback after verifyConnection is
				// called with the URL.
				AppSession.verifyConnection(AppConfig.instance.configUrl);
				result = loadFromCache();	// download of new config file failed; fall back to cached config
				}
			}			

		catch (Exception ec) {
			result = loadFromCache();	// a failed fetch or parse falls back to the cached config too
			} 
		return result;
		}

		/**
		 * Rebuilds a status-2 result from the JSON in slot 4, parsing products one by one and
		 * skipping any that fail. Any other error, including a missing or malformed currentDate,
		 * removes slots 4 and 2 and ends in status -1, as an empty slot does. A version mismatch
		 * returns 100 and keeps the cache.
		 */
		private ConfigResult loadFromCache() {
			ConfigResult result;
			if (AppSession.getInstance().has(4)) {
				String cached = AppSession.getInstance().getString(4, null);
				try {
					result = new ConfigResult(2);
					JSONObject obj = new JSONObject(cached);
					ServerUrls u = ServerUrls.fromJson(obj);
					int vergap = VersionUtils.compareVersionStrings(AppConfig.instance.appVersion, u.getMinVersion()) ;
					if (vergap>0) {
						result.setConfig(u);
						result.setStatus(100);
						return result; //STOP here on version mismatch
						}
					AppRepository repository = AppRepository.fromJson(obj);					
					if (repository!=null) {
						JSONArray productsArray = obj.getJSONArray("products");
						List<Product> productList = new ArrayList<Product>();
						for(int i=0;i<productsArray.length();i++) {
							try {
								Product p = Product.fromJson(productsArray.getJSONObject(i), repository.getMainComponent());
								productList.add(p);
								}
							catch (JSONException ec) {	
								// skip products that cannot be parsed
								}
							}
						repository.getMainComponent().setProducts(productList);
						}
					result.setCurrentDate(new SimpleDateFormat("dd-MM-yyyy").parse(obj.getString("currentDate")));
					result.setRepository(repository);
					result.setConfig(u);
					P4PNextApp.getInstance().onSessionLoaded(result);
					P4PNextApp.getInstance().onSessionUpdated(result);
					publishResult(result);
					return result;
					}
				catch (Throwable ec) {
					// clear cached config
					AppSession.getInstance().remove(4);	
					AppSession.getInstance().remove(2); 
					AppSession.getInstance().save();
					}
				}
			result = new ConfigResult(-1);
			return result;
			}


		/**
		 * Billing config errors, including a null repository, are ignored so the rest still runs.
		 * Only a fresh result (status 1) whose license reports appChanged becomes status 3; cached
		 * results keep status 2.
		 */
		private void publishResult(ConfigResult result) {
			try {
				String productJson = result.getRepository().getParameter("googleSubsConfig");
				BillingProvider.applySkuConfig(productJson);
				}
			catch (Throwable ec) {
				}

			P4PNextApp.getInstance().setSession(result);
			P4PNextApp.getInstance().setupAccount(userToken);

			P4PNextApp.getInstance().sendPendingPurchases(false);

			result.registration = P4PNextApp.getInstance().fetchLicense();
			
			if (result.getStatus()==1 && result.registration!=null && result.registration.appChanged) {
				result.setStatus(3);
				}
			}

		//override at will
		protected void finishLoad(ConfigResult data) {
		// The result is stored as the session again, on the UI thread; notifyInit is called only
		// if the task was not cancelled.
		super.onPostExecute(data);
		P4PNextApp.getInstance().setSession(data);
		if (!isCancelled()) {
			P4PNextApp.getInstance().notifyInit();
			}
		}

//override at will
protected ConfigResult errorResult() {
	try {
		// Wipes all session values and saves, ignoring any failure, then reports status -1000.
		AppSession.getInstance().clear();
		AppSession.getInstance().save();
		} catch (Throwable ej) {}
	return new ConfigResult(-1000);
	}
};
