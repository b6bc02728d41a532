/*
 * Stand-in for Google Play services' LocationClient (Play services are served by no registry
 * here). It connects at once, reports the newest last known location of the device's
 * LocationManager, and keeps the added geofences per PendingIntent in memory. When fences are
 * added, those with an entering transition that contain that location are reported to their
 * PendingIntent as entered, in the extras that the static helpers read; later moves fire nothing.
 * The static helpers read a geofence transition intent's extras: error code, transition type and
 * the request ids of the triggering fences.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final int STATUS_SUCCESS = 0;

    /** Geofences registered per PendingIntent. */
    static final Map<PendingIntent, List<ParcelableGeofence>> sFences =
            new HashMap<PendingIntent, List<ParcelableGeofence>>();

    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private boolean mConnected = false;

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        mContext = context;
        mCallbacks = connectionCallbacks;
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
        synchronized (sFences) {
            for (String id : ids) {
                for (List<ParcelableGeofence> fences : sFences.values()) {
                    for (ParcelableGeofence fence : fences) {
                        if (fence.getRequestId().equals(id)) {
                            result.add(fence);
                        }
                    }
                }
            }
        }
        return result;
    }

    public void connect() {
        mConnected = true;
        // This calls back at once, inside connect, where the real client connects in the
        // background.
        mCallbacks.onConnected(null);
    }

    public void disconnect() {
        if (mConnected) {
            mConnected = false;
            mCallbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The newest fix any enabled provider knows, or null. */
    public Location getLastLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener) {
        synchronized (sFences) {
            sFences.remove(pendingIntent);
        }
        listener.onRemoveGeofencesByPendingIntentResult(STATUS_SUCCESS, pendingIntent);
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener) {
        String[] ids = new String[geofences.size()];
        synchronized (sFences) {
            List<ParcelableGeofence> list = sFences.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<ParcelableGeofence>();
                sFences.put(pendingIntent, list);
            }
            for (int i = 0; i < ids.length; i++) {
                ParcelableGeofence fence = (ParcelableGeofence) geofences.get(i);
                for (int j = list.size() - 1; j >= 0; j--) {
                    if (list.get(j).getRequestId().equals(fence.getRequestId())) {
                        list.remove(j);
                    }
                }
                list.add(fence);
                ids[i] = fence.getRequestId();
            }
        }
        // Adding always succeeds here; the real client refuses fences past its per-app limit.
        listener.onAddGeofencesResult(STATUS_SUCCESS, ids);
        // as the device's geofencing does, a fence the device is already inside reports entering
        Location here = getLastLocation();
        List<String> entered = new ArrayList<String>();
        float[] metres = new float[1];
        for (Geofence geofence : geofences) {
            ParcelableGeofence fence = (ParcelableGeofence) geofence;
            // Entering is reported only once, when the fence is added; exits, expiry and later
            // moves never fire, unlike the real service.
            if (here == null || (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) == 0) {
                continue;
            }
            Location.distanceBetween(here.getLatitude(), here.getLongitude(), fence.latitude, fence.longitude, metres);
            if (metres[0] <= fence.radius) {
                entered.add(fence.getRequestId());
            }
        }
        if (!entered.isEmpty()) {
            Intent transition = new Intent()
                    .putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putExtra(EXTRA_GEOFENCE_LIST, entered.toArray(new String[0]));
            try {
                pendingIntent.send(mContext, 0, transition);
            } catch (PendingIntent.CanceledException e) {
                // the fences' owner is gone; nothing to tell
            }
        }
    }
}
