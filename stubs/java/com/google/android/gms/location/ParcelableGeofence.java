/*
 * Stand-in for the Geofence that Google Play services' Geofence.Builder builds (ParcelableGeofence
 * in Play services, which are served by no registry here): a circular region with its transitions.
 */
package com.google.android.gms.location;

final class ParcelableGeofence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;

    ParcelableGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
            long expirationDuration) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
