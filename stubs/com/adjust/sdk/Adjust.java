// Stand-in for the Adjust tracking SDK (a tracking service, not rebuilt): records the calls it gets and sends nothing.
package com.adjust.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    /** What the app reported, one line a call, newest last. */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Ignores the activity, which the SDK uses to resume its session.
     */
    public static void onResume(Activity activity) {
        calls.add("onResume");
    }

    public static void onPause() {
        calls.add("onPause");
    }

    public static void trackEvent(String eventToken) {
        calls.add("event " + eventToken);
    }

    public static void trackRevenue(double amount, String eventToken) {
        calls.add("revenue " + amount + " " + eventToken);
    }
}
