/*
 * Sets up and fronts the in-app message store. init builds a MessageManager over a cache file
 * keyed with AppConfig.deriveKeyC of the device udid, creates a folder for downloaded HTML pages,
 * then reports any confirmed but unsynced messages. Every instance method returns early, or
 * returns an empty list, until init has set the initialized flag, so init must run first. refresh
 * fetches from the server, sync and syncAll report messages, and getMessages and getFreshMessages
 * read the cache. getInstance can also hand out the shared instance before init, with no store
 * set, so the flag rather than the instance decides whether work is done.
 */
package com.obnomex.p4pnext.inapp;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.P4PNextApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InappManager {
	private static InappManager instance;
	private static boolean initialized = false;
	
	private MessageManager store;
	private File cacheDir;
	
	public static boolean init(){
		boolean result = false;
		// When storeFlag is off nothing is set up; init returns false and the manager stays
		// uninitialized.
		if (AppConfig.instance.storeFlag) {
			String fetchUrl = P4PNextApp.getInstance().getCurrentProfile().getInappMsgGetUrl();
			String syncUrl = P4PNextApp.getInstance().getCurrentProfile().getInappMsgConfirmUrl();
			// The STA prefix changes the hashed name, so staging and production each get their own
			// cache file, and below their own folder for pages.
			String cacheFileName = AppSession.md5Hex((AppConfig.stagingMode ? "STA" : "")+AppSession.getInstance().getUdid() + ".iamsg"); 
			File cacheFile = new File(P4PNextApp.getInstance().getFilesDir(), cacheFileName);
			// The cache is read from disk only when the file already exists.
			MessageManager store = new MessageManager(cacheFile.getAbsolutePath(), AppConfig.instance.deriveKeyC(AppSession.getInstance().getUdid()),fetchUrl,syncUrl, cacheFile.exists());
			instance = new InappManager();
			instance.store = store;
			instance.cacheDir = new File(P4PNextApp.getInstance().getFilesDir(), ".inappmsgs"+(AppConfig.stagingMode ? "Sta" : ""));
			if (!instance.cacheDir.isDirectory())
				instance.cacheDir.mkdirs();
			// The flag must be set before syncAll, which returns at once while it is false.
			initialized = true;
			instance.syncAll(null);
			result = true;
		}
		return result;
	}
	
	public void refresh(MessageListener listener) {
		
		if (!initialized) return;
		
		// Fetching is skipped only when a session with a config reports itself disabled; with no
		// session or no config the fetch goes ahead.
		if (P4PNextApp.getInstance().getSession() != null 
				&& P4PNextApp.getInstance().getSession().getConfig() != null 
				&& !P4PNextApp.getInstance().getSession().isEnabled())
			return;
		
		String udid = AppSession.getInstance().getUdid();
		String appId = P4PNextApp.getInstance().getCurrentProfile().getApplicationId();
		store.fetchMessages(listener, appId, udid);
	}
	
	public void sync(MessageListener listener, InappMessage message) {
		if (!initialized) return;
		
		String udid = AppSession.getInstance().getUdid();
		String appId = P4PNextApp.getInstance().getCurrentProfile().getApplicationId();
		store.syncMessage(listener, appId, udid, message);
	}
	
	public void syncAll(MessageListener listener) {
		if (!initialized) return;
		
		String udid = AppSession.getInstance().getUdid();
		String appId = P4PNextApp.getInstance().getCurrentProfile().getApplicationId();
		store.syncAll(listener, appId, udid);
	}
	
	public List<InappMessage> getMessages() {
		// Before init an empty list is returned; after it, only messages not yet confirmed.
		if (!initialized) return new ArrayList<InappMessage>(1);
		
		return store.getPending();
	}
	
	public List<InappMessage> getFreshMessages() {
		List<InappMessage> result;
		if (!initialized) result = new ArrayList<InappMessage>(1);
		else {
			// syncAll only starts async tasks, so the list returned reflects the cache now, not
			// after those requests finish; it holds every cached message, sorted by descending id.
			syncAll(null);
			result = store.getMessages();
		}
		
		return result;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static InappManager getInstance() {
		if (instance == null)
			instance = new InappManager();
		return instance;
	}

	public File getCacheDir() {
		return cacheDir;
	}
	
	
}
