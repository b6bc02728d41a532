/*
 * Stand-in for Google Play services' location Geofence and its Builder (Play services are served
 * by no registry here).
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private int mTransitionTypes;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        /**
         * Only a missing request id is checked here; the Play services Builder also throws
         * IllegalArgumentException when the transition types or the circular region are not set.
         */
        public Geofence build() {
            if (mRequestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new ParcelableGeofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadius, mExpirationDuration);
        }
    }
}
