/*
 * Stand-in for Google Play services' LocationClient.OnAddGeofencesResultListener (obfuscated as f
 * in the app; Play services are served by no registry here).
 */
package com.google.android.gms.location;

public interface f {
    void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
}
