/*
 * Stand-in for Google Play services' location Geofence (Play services are served by no registry
 * here).
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();
}
