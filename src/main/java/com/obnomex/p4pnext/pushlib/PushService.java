/*
 * Receives GCM messages and either forwards them or turns them into a user notification, leaving
 * app-specific parts to subclasses. fetchGcmToken gets a token for the buildTag sender and hands
 * it to PushClient.registerToken. Messages from other senders go out as a RECEIVE intent to a
 * class from senderClasses. Messages from buildTag get their text and, if shouldShowNotification
 * allows, a notification and an onPushReceived call.
 */
package com.obnomex.p4pnext.pushlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.iid.InstanceID;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.P4PNextApp;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public abstract class PushService extends GcmListenerService {
	/**
	 * Maps a sender id to the class that forwarded messages from that sender are delivered to.
	 */
	private static Hashtable<String, Class<?>> senderClasses = new Hashtable<String, Class<?>>();
	
	/**
	 * One fixed id for every notification, so each new push replaces the one still shown.
	 */
	private static int notificationId = 124;
	
	public static void fetchGcmToken(Context ctx) {
		// Without a non-empty buildTag no token is requested.
		if (AppConfig.instance.buildTag != null && AppConfig.instance.buildTag.length() > 0) {
			Thread thread = new Thread() {
				public void run() {
					try {
						InstanceID id = InstanceID.getInstance(P4PNextApp.getInstance());
						// getToken blocks on the network, hence the separate thread; buildTag
						// serves as the authorized sender.
						String token = id.getToken(AppConfig.instance.buildTag, "GCM");
						if (PushClient.getInstance() != null)
							PushClient.getInstance().registerToken(token);
					} catch (Throwable e) {
					}
				}
			};
			thread.start();
		}
	}
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		if ((AppConfig.instance.buildTag == null) || (!from.equals(AppConfig.instance.buildTag))) {
			// forward messages from other senders to the registered receiver
			try {
				Class<?> senderClass = senderClasses.get(from);
				// With exactly one registered class, that class is used whatever from is; with
				// more, only an exact sender match is forwarded.
				if (senderClasses.size() == 1) {
					Enumeration<Class<?>> en = senderClasses.elements();
					if (en.hasMoreElements())
						senderClass = en.nextElement();
				}
				
				if (senderClass != null) {
					// The sender id travels in the forwarded bundle under the key from.
					data.putString("from", from);
					Intent intent = new Intent();
					intent.putExtras(data);
					intent.setAction("com.google.android.c2dm.intent.RECEIVE");
					intent.setComponent(new ComponentName(P4PNextApp.getInstance(), senderClass));
					GcmReceiver.a(this.getApplicationContext(), intent);
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
			// Forwarded messages never reach the notification code below.
			return;
		}
		
		String message = data.getString("message");
		
		if (message == null || message.length() == 0)
			message = getFallbackMessage();
		
		if (message == null) {
			// Reached only when both the message key and getFallbackMessage give null; optString
			// yields an empty string when alert is absent, so message can end up empty.
			String app = data.getString("apps");
			try {
				JSONObject msg = new JSONObject(app);
				if (msg != null) {
					message = msg.optString("alert");
					msg.optInt("content-available", 0);
				}
			} catch (Throwable e) {
			}
		}
		
		// show user notification
		if (shouldShowNotification()) {
			// This block runs only when shouldShowNotification() returns true. A notification is
			// posted only if a message was found, but onPushReceived is called even when message
			// is null.
			if (message != null) {
				try {
					String appName = getAppName(P4PNextApp.getInstance()); 
					
					android.app.NotificationManager mNotifyMgr = (android.app.NotificationManager)P4PNextApp.getInstance().getSystemService(NOTIFICATION_SERVICE);
					// The ticker prefixes the app name, for example "News: hello", while the
					// content text holds the bare message.
					String text = (appName == null ? message : (appName + ": " + message));
					Intent intent = createIntent(P4PNextApp.getInstance(), data);
					intent.putExtras(data);
					
					// FLAG_UPDATE_CURRENT with the fixed request code -1 replaces the extras of
					// the pending intent left by the previous notification.
					PendingIntent pendingIntent = PendingIntent.getActivity(P4PNextApp.getInstance(), -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification.Builder mBuilder = new Notification.Builder(P4PNextApp.getInstance());
					
					android.app.Notification notification = mBuilder
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
							.setTicker(text)
							.setContentTitle(appName)
							.setContentText(message)
							.setContentIntent(pendingIntent)
							.setSmallIcon(getNotificationIcon())
							.build();
					
					mNotifyMgr.notify(notificationId, notification);
				} catch(Exception ee) {
					Log.e("PushService", "Error showing push notification!", ee);
				}
			}
			
			data.putBundle("EXTRA_PUSH_EXTRAS", data);
			onPushReceived(message, data);
		}
		
	}
	
	protected String getFallbackMessage() {
		return null;
	}
	
	public abstract void onPushReceived(String msg, Bundle extra);
	
	public abstract int getNotificationIcon();
	
	public abstract String getAppName(Context context);
	
	public abstract boolean shouldShowNotification();
	
	public abstract Class<?> getReceiverClass();
	
	/**
	 * Creates the intent that is opened from the notification.
	 */
	public Intent createIntent(Context context, Bundle data) {
		// Default target is getReceiverClass; onMessageReceived then adds the push data as extras.
		return new Intent(context, getReceiverClass());
	}
}
