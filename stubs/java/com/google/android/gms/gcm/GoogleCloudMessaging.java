/*
 * Stand-in for Google Play services' GoogleCloudMessaging (Play services are served by no registry
 * here). register() hands out a registration token per app and sender ids, made once and kept in
 * the app's private preferences, as the real service keeps giving the same token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFS_NAME = "gcm_standin";
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String senders = TextUtils.join(",", senderIds);
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(senders, null);
        if (token == null) {
            // The token is made locally and never fetched from a server, so no IOException ever
            // arises here.
            token = mContext.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(senders, token).commit();
        }
        return token;
    }
}
