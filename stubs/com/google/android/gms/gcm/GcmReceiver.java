// Stand-in for Play services' push receiver (a push service, not rebuilt): forwards a message intent to the
// component it names, as a broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmReceiver {

    public static void a(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }
}
