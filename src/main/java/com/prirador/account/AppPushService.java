/*
 * Fills in the hooks of the push library's PushService. An arriving message only goes to the log
 * with its text. shouldShowNotification answers true for every push, and the icon is a stock
 * platform drawable rather than one of the app's own resources.
 */
package com.prirador.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obnomex.p4pnext.pushlib.PushService;

/**
 * This app's push service: notifications carry the app's name and open MainActivity.
 */
public class AppPushService extends PushService {

    @Override
    public void onPushReceived(String msg, Bundle extra) {
        Log.i("AppPushService", "push received: " + msg);
    }

    @Override
    public int getNotificationIcon() {
        return android.R.drawable.stat_notify_chat;
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public boolean shouldShowNotification() {
        return true;
    }

    @Override
    public Class<?> getReceiverClass() {
        return MainActivity.class;
    }
}
