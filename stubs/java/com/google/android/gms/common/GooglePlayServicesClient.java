/*
 * Stand-in for Google Play services' GooglePlayServicesClient: its ConnectionCallbacks and
 * OnConnectionFailedListener (Play services are served by no registry here).
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
