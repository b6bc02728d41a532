/*
 * Stand-in for Google Play services' GooglePlayServicesClient.OnConnectionFailedListener
 * (obfuscated as d in the app; Play services are served by no registry here).
 */
package com.google.android.gms.common;

public interface d {
    void onConnectionFailed(a_2 result);
}
