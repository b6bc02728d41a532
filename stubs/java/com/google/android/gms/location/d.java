/*
 * Stand-in for Google Play services' Geofence.Builder (obfuscated as d in the app; Play services
 * are served by no registry here).
 */
package com.google.android.gms.location;

public final class d {
    private String mRequestId;
    private int mTransitionTypes;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private long mExpirationDuration;

    /** setRequestId */
    public d a(String requestId) {
        mRequestId = requestId;
        return this;
    }

    /** setTransitionTypes */
    public d a(int transitionTypes) {
        mTransitionTypes = transitionTypes;
        return this;
    }

    /** setCircularRegion */
    public d a(double latitude, double longitude, float radius) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        return this;
    }

    /** setExpirationDuration (-1: never expires) */
    public d a(long durationMillis) {
        mExpirationDuration = durationMillis;
        return this;
    }

    /** build */
    public c a() {
        if (mRequestId == null) {
            throw new IllegalArgumentException("Request ID not set.");
        }
        return new c(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadius, mExpirationDuration);
    }
}
