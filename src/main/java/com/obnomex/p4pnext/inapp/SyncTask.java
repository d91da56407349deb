/*
 * Reports one message to the sync URL with applicationId, udid and msgId, then saves its new flags
 * in the cache. A transport failure marks it confirmed but unsynced, so MessageManager.syncAll
 * sends it again; any HTTP-ok reply marks it synced whatever its status says. The listener learns
 * the outcome on the main thread.
 */
package com.obnomex.p4pnext.inapp;

import android.os.AsyncTask;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.util.HttpClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask extends AsyncTask<String, Void, SyncTask.SyncResult> {
	private MessageCache cache;
	private MessageListener listener;
	private String url;
	private InappMessage message;
	public SyncTask(MessageCache cache, MessageListener listener, InappMessage message, String url) {
		this.cache = cache;
		this.listener = listener;
		this.url = url;
		this.message = message;
	}
	
	@Override
	protected SyncResult doInBackground(String... args) {
		return sendSyncRequest(args);
	}
	
	protected SyncResult sendSyncRequest(String... args) {
		SyncResult result = new SyncResult();
		try {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("applicationId", args[0]);
			data.put("udid", args[1]);
			// msgId is sent as the decimal string of the id.
			data.put("msgId", message.getMessageId()+"");

			HttpClient.Response<String> resp = HttpClient.fetchWithMap(this.url, data, !AppConfig.stagingMode);
			if (!resp.isHttpOk()) {
				result.setOk(false);
				result.setError("NETWORK_PROBLEM");
				// Confirmed with synced false is exactly the state getUnsynced selects for a
				// retry.
				message.setConfirmed(true);
				message.setSynced(false);
			} else {

				JSONArray innerArray = new JSONArray(resp.getBody());
				JSONObject object = innerArray.getJSONObject(0);
				// The flags are set before the status is checked, so a reply reporting an error is
				// not sent again.
				message.setConfirmed(true);
				message.setSynced(true);
				if (object.getString("status").equalsIgnoreCase("ok")) {
					result.setOk(true);
				} else {
	
					result.setError(object.getString("error"));
					result.setOk(false);
				}
			}
			// A message missing from the cache is added, so syncing also stores it; the save runs
			// on every path that does not throw.
			if (!cache.contains(message))
				cache.add(message);
			cache.save();
		} catch (JSONException e) {
			result.setOk(false);
			result.setError("GENERAL_ERROR");
		} catch (Exception e) {
			result.setOk(false);
			result.setError("GENERAL_ERROR");
		}
		return result;
	}


	protected void onPostExecute(SyncResult result) {
		onSyncResult(result);
	}

	protected void onSyncResult(SyncResult result) {
		if (listener != null) {
			// The error flag is the inverse of ok; the same message object comes back with its
			// updated flags.
			listener.onMessageSynced(message, !result.isOk());
		}
	}
	
	
	public class SyncResult {
		private boolean ok;
		private String error;

		public boolean isOk() {
			return ok;
		}

		public void setOk(boolean ok) {
			this.ok = ok;
		}

		public void setError(String error) {
			this.error = error;
		}

	}
}
