// Stand-in for Play services' instance id (a push service, not rebuilt): gives each sender a token that stays
// the same for this app installation.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String senderId, String scope) {
        String key = senderId + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Made locally here, while Play services fetches tokens from its server and its
            // getToken can throw IOException.
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
