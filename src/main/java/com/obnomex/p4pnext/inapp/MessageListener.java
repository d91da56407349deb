/*
 * Callbacks the fetch and sync tasks invoke when done; the boolean is true on failure.
 */
package com.obnomex.p4pnext.inapp;

import java.util.List;

public interface MessageListener {
	public void onMessagesFetched(List<InappMessage> msgList, boolean errorFlag);
	
	public void onMessageSynced(InappMessage message, boolean errorFlag);
}
