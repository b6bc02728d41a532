/*
 * Stand-in for Google Play services' LocationClient.OnRemoveGeofencesResultListener (obfuscated as
 * g in the app; Play services are served by no registry here).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

public interface g {
    void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

    void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
}
