// Stand-in for the crash/update reporting SDK's entry point (a reporting service, not rebuilt): keeps what the
// app registered and contacts nothing.
package net.hockeyapp.android;

import android.app.Activity;

public class b_2 {
    /** The identifier last registered, or null. */
    public static String registeredUrl;
    /** The listener last registered, or null. */
    public static c_2 registeredListener;

    public static void a(Activity activity, String url, c_2 listener) {
        registeredUrl = url;
        registeredListener = listener;
    }
}
