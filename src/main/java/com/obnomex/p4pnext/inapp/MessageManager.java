/*
 * Wraps a 100-message cache and the two server URLs, starting one AsyncTask per request: a fetch
 * task for new messages and a sync task for each message to report. The getters read the cache
 * directly and do not wait for running tasks.
 */
package com.obnomex.p4pnext.inapp;

import java.util.List;

public class MessageManager {
	private MessageCache cache;
	private String fetchUrl;
	private String syncUrl;
	
	public MessageManager(String cacheFilePath, byte[] secKey, String fetchUrl, String syncUrl, boolean autoLoad) {
		this.cache = new MessageCache(cacheFilePath, secKey, 100);
		if (autoLoad)
			cache.load();
		this.fetchUrl = fetchUrl;
		this.syncUrl = syncUrl;
	}
	
	public void fetchMessages(MessageListener listener, String appId, String udid) {
		new MessagesFetchTask(cache, listener, fetchUrl).execute(appId, udid);
	}
	
	public void syncMessage(MessageListener listener, String appId, String udid, InappMessage message) {
		new SyncTask(cache, listener, message, syncUrl).execute(appId, udid);
	}

	public List<InappMessage> getMessages() {
		return cache.getAll();
	}
	
	public List<InappMessage> getPending() {
		return cache.getUnconfirmed();
	}
	
	/**
	 * Only confirmed, unsynced messages are sent, each with its own task and listener callback.
	 */
	public void syncAll(MessageListener listener, String appId, String udid) {
		for (InappMessage msg : cache.getUnsynced()){
			new SyncTask(cache, listener, msg, syncUrl).execute(appId, udid);
		}
	}
}
