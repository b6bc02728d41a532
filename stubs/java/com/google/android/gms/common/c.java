/*
 * Stand-in for Google Play services' GooglePlayServicesClient.ConnectionCallbacks (obfuscated as c
 * in the app; Play services are served by no registry here).
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface c {
    void onConnected(Bundle connectionHint);

    void onDisconnected();
}
