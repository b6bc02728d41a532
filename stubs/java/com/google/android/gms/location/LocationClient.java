/*
 * Stand-in for the static helpers of Google Play services' LocationClient that read a geofence
 * transition intent (Play services are served by no registry here). They read the intent's
 * extras: error code, transition type and the request ids of the triggering fences.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";

    private LocationClient() {
    }

    public static boolean hasError(Intent intent) {
        return getErrorCode(intent) != -1;
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** The registered fences named by the intent, or null when it names none. */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_LIST);
        if (ids == null) {
            return null;
        }
        List<Geofence> result = new ArrayList<Geofence>();
        synchronized (e.sFences) {
            for (String id : ids) {
                for (List<c> fences : e.sFences.values()) {
                    for (c fence : fences) {
                        if (fence.getRequestId().equals(id)) {
                            result.add(fence);
                        }
                    }
                }
            }
        }
        return result;
    }
}
