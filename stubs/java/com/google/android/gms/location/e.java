/*
 * Stand-in for Google Play services' LocationClient (obfuscated as e in the app; Play services are
 * served by no registry here). It connects at once, reports the newest last known location of the
 * device's LocationManager, and keeps the added geofences per PendingIntent in memory. When fences
 * are added, those with an entering transition that contain that location are reported to their
 * PendingIntent as entered, in the extras LocationClient reads; later moves fire nothing.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class e {
    static final int STATUS_SUCCESS = 0;

    /** Geofences registered per PendingIntent. */
    static final Map<PendingIntent, List<com.google.android.gms.location.c>> sFences =
            new HashMap<PendingIntent, List<com.google.android.gms.location.c>>();

    private final Context mContext;
    private final c mCallbacks;
    private boolean mConnected = false;

    public e(Context context, c connectionCallbacks, d connectionFailedListener) {
        mContext = context;
        mCallbacks = connectionCallbacks;
    }

    /** connect */
    public void b() {
        mConnected = true;
        mCallbacks.onConnected(null);
    }

    /** disconnect */
    public void c() {
        if (mConnected) {
            mConnected = false;
            mCallbacks.onDisconnected();
        }
    }

    /** isConnected */
    public boolean d() {
        return mConnected;
    }

    /** getLastLocation: the newest fix any enabled provider knows, or null. */
    public Location a() {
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

    /** removeGeofences(PendingIntent, listener) */
    public void a(PendingIntent pendingIntent, g listener) {
        synchronized (sFences) {
            sFences.remove(pendingIntent);
        }
        listener.onRemoveGeofencesByPendingIntentResult(STATUS_SUCCESS, pendingIntent);
    }

    /** addGeofences(fences, PendingIntent, listener) */
    public void a(List<com.google.android.gms.location.c> geofences, PendingIntent pendingIntent, f listener) {
        String[] ids = new String[geofences.size()];
        synchronized (sFences) {
            List<com.google.android.gms.location.c> list = sFences.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<com.google.android.gms.location.c>();
                sFences.put(pendingIntent, list);
            }
            for (int i = 0; i < ids.length; i++) {
                com.google.android.gms.location.c fence = geofences.get(i);
                for (int j = list.size() - 1; j >= 0; j--) {
                    if (list.get(j).getRequestId().equals(fence.getRequestId())) {
                        list.remove(j);
                    }
                }
                list.add(fence);
                ids[i] = fence.getRequestId();
            }
        }
        listener.onAddGeofencesResult(STATUS_SUCCESS, ids);
        // as the device's geofencing does, a fence the device is already inside reports entering
        Location here = a();
        List<String> entered = new ArrayList<String>();
        float[] metres = new float[1];
        for (com.google.android.gms.location.c fence : geofences) {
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
                    .putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putExtra(LocationClient.EXTRA_GEOFENCE_LIST, entered.toArray(new String[0]));
            try {
                pendingIntent.send(mContext, 0, transition);
            } catch (PendingIntent.CanceledException e) {
                // the fences' owner is gone; nothing to tell
            }
        }
    }
}
