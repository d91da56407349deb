/*
 * Fetches the message list on a background thread by posting applicationId and udid to the fetch
 * URL. The reply is a JSON array whose first object carries a status and the messages; each
 * message becomes an InappMessage, ids not yet cached are added, the cache is saved, and the HTML
 * pages are then downloaded one after another on that same thread. The outcome reaches the
 * listener on the main thread through onPostExecute.
 */
package com.obnomex.p4pnext.inapp;

import android.os.AsyncTask;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.util.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFetchTask extends AsyncTask<String, Void, MessagesFetchTask.MessagesResult> {
	private MessageCache cache;
	private MessageListener listener;
	private String url;
	public MessagesFetchTask(MessageCache cache, MessageListener listener, String url) {
		this.cache = cache;
		this.listener = listener;
		this.url = url;
	}

	/**
	 * error holds NETWORK_PROBLEM, GENERAL_ERROR or the server's error string; only ok and
	 * messages reach the listener.
	 */
	public class MessagesResult {
		private boolean ok;
		private String error;
		private List<InappMessage> messages;

		public boolean isOk() {
			return ok;
		}

		public void setOk(boolean ok) {
			this.ok = ok;
		}

		public void setError(String error) {
			this.error = error;
		}

		public List<InappMessage> getMessages() {
			return messages;
		}

		public void setMessages(List<InappMessage> messages) {
			this.messages = messages;
		}
	}

	@Override
	protected MessagesResult doInBackground(String... args) {
		return fetchMessages(args);
	}
	
	protected MessagesResult fetchMessages(String... args) {
		MessagesResult result = new MessagesResult();
		try {
			HashMap<String, String> data = new HashMap<String, String>();
			// args must hold the application id and then the udid, in the order MessageManager
			// passes them.
			data.put("applicationId", args[0]);
			data.put("udid", args[1]);

			HttpClient.Response<String> resp = HttpClient.fetchWithMap(this.url, data, !AppConfig.stagingMode);
			if (!resp.isHttpOk()) {
				result.setOk(false);
				result.setError("NETWORK_PROBLEM");
			} else {

				// Expected shape: an array whose first object has status and a messages array of
				// objects with id, msg, format and type. A missing key throws JSONException,
				// leaving messages null and the result marked GENERAL_ERROR.
				JSONArray innerArray = new JSONArray(resp.getBody());
				JSONObject object = innerArray.getJSONObject(0);

				if (object.getString("status").equalsIgnoreCase("ok")) {
					JSONArray messages = object.getJSONArray("messages");

					List<InappMessage> mList = new ArrayList<InappMessage>();
					for (int i = 0; i < messages.length(); i++) {
						JSONObject msgObject = messages.getJSONObject(i);
						int id = msgObject.getInt("id");
						String text = msgObject.getString("msg");
						String format = msgObject.getString("format");
						String type = msgObject.getString("type");
						InappMessage msg = new InappMessage(id, text, format, type);
						mList.add(msg);
					}
					
					result.setMessages(mList);
					result.setOk(true);
					
					// Messages already cached keep their stored flags, because only ids not yet
					// present are added.
					for (InappMessage msg : mList) {
						if (!cache.contains(msg))
							cache.add(msg);
					}
					cache.save();
					
					// Downloads run synchronously here, so the listener is called only after every
					// HTML page has been tried; a failed download does not change ok.
					for (InappMessage msg : mList) {
						if (msg.getType().equals("HTML")) {
							HtmlDownloader downloader = new HtmlDownloader(msg);
							downloader.download(false);
						}
					}
					
				} else {

					result.setError(object.getString("error"));
					result.setOk(false);
				}
			}
		} catch (JSONException e) {
			result.setOk(false);
			result.setError("GENERAL_ERROR");
		} catch (Exception e) {
			result.setOk(false);
			result.setError("GENERAL_ERROR");
		}
		return result;
	}


	protected void onPostExecute(MessagesResult result) {
		onFetchResult(result);
	}

	protected void onFetchResult(MessagesResult result) {
		if (listener != null) {
			// The message list is null when the request or parsing failed. The listener receives an
			// error flag, the inverse of ok.
			listener.onMessagesFetched(result.getMessages(), !result.isOk());
		}
	}

}
