/*
 * Each handled intent refreshes the landmark list and re-registers geofences around the device's
 * last known location. When the location preference is on (true by default), onHandleIntent
 * connects a LocationClient and polls until it is connected. It then passes the location and
 * landmarks to addGeoFences, which removes the earlier fence set and adds the nearest landmarks
 * plus an exit fence around the device. The client is disconnected in a finally block.
 * mLocationClient and mIsRemoving are shared between this worker thread and the removal callbacks,
 * and those callbacks only clear the flag.
 */
package jp.co.pelvedex.baassdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationClient.OnAddGeofencesResultListener;
import com.google.android.gms.location.LocationClient.OnRemoveGeofencesResultListener;

import java.util.ArrayList;
import java.util.Collections;

/*******************************************
 * 位置情報サービス
 *******************************************/

public final class LocationIntentService extends IntentService
    implements ConnectionCallbacks, OnConnectionFailedListener,
    OnAddGeofencesResultListener, OnRemoveGeofencesResultListener {

    private static final String TAG = LocationIntentService.class.getSimpleName();
    /**
     * This is the number of nearest landmarks registered per pass; with the follow-up fence, one
     * request carries at most 20 geofences.
     */
    private static final int GEOFENCE_NUM_MAX = 19;

    private LocationClient mLocationClient;
    /**
     * The worker thread sets this before removal and the removal callbacks clear it; it is
     * volatile so the polling loop sees the callback's write.
     */
    private volatile boolean mIsRemoving = false;

    public LocationIntentService() {
        super("LocationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            // Every failure in this handler is swallowed so the service never crashes.
            NswBaaSManager manager = NswBaaSManager.getInstanse(getApplicationContext());

            PrefsController prefs = manager.getPrefsController();
            boolean useLocation = prefs.getBoolean(NswBaaSManager.NBSDK_PREF_USE_LOCATION, true);
            if(useLocation){
                // The list is returned directly, so the fetch finishes before the client is asked
                // to connect.
                ModelLandmarkList list = manager.getLandmarkController().SYNCUpdateLandmarkList();
                if(list.lm.size() <= 0) {
                }
                // The service is both the connection listener and the failure listener, but those
                // callbacks do nothing; readiness is found by polling isConnected().
                mLocationClient = new LocationClient(getApplicationContext(), this, this);
                mLocationClient.connect();
                // cnt counts milliseconds slept; the loop allows 101 sleeps of 100 ms, about 10.1
                // s, before giving up.
                int cnt = 0;
                // 接続完了を最大10秒待つ
                while (!mLocationClient.isConnected() && cnt <= 10000) {
                    try {
                        Thread.sleep(100);
                        cnt += 100;
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    // If the client never connected, no fences are touched and the earlier set
                    // stays registered.
                    if (mLocationClient.isConnected()) {
                        addGeoFences(manager, mLocationClient.getLastLocation(), list);
                    }
                } finally {
                    // This runs even when addGeoFences throws, so the client is released before
                    // the outer catch swallows the error.
                    mLocationClient.disconnect();
                }
            }
        }catch(Exception e){
        }
    }

    private void addGeoFences(NswBaaSManager manager, Location myloc, ModelLandmarkList list){
        // 現在地が不明な場合は既存のGeoFenceを残す
        if(myloc == null){
            return;
        }
        // すべてのGeoFenceを解除
        Intent cmd = new Intent(getApplicationContext(), GeofenceIntentService.class);
        // FLAG_NO_CREATE only looks up a matching PendingIntent and yields null when none exists,
        // so removal is skipped when no fence set was registered through it.
        PendingIntent pending =  PendingIntent.getService(getApplicationContext(),
            0, cmd, PendingIntent.FLAG_NO_CREATE);
        if(pending != null){
            mIsRemoving = true;
            mLocationClient.removeGeofences(pending, LocationIntentService.this);
            int cnt = 0;
            // Waits up to about 10 s for either removal callback to clear mIsRemoving.
            while(mIsRemoving && cnt <= 10000){
                try{
                    Thread.sleep(100);
                    cnt += 100;
                }catch(InterruptedException e){
                }
            }
            // If removal has not been confirmed in time, the method returns and adds no new
            // fences.
            if(mIsRemoving){
                return;
            }
        }

        //現在地
        double curLat = myloc.getLatitude()*Math.PI/180.0D;
        double curLon = myloc.getLongitude()*Math.PI/180.0D;

        //landmarkのリストがnull以外かつ空でなければ
        if(list != null && list.lm.size() > 0) {
            for (int i = 0; i < list.lm.size(); i++) {
                Landmark landmark = list.lm.get(i);
                double landmarkLon = landmark.lon*Math.PI/180.0D;
                double landmarkLat = landmark.lat*Math.PI/180.0D;
                // This is the spherical law of cosines: d1 is the cosine of the central angle
                // between the two points. For example, two points on the equator one degree of
                // longitude apart give d1 = cos(1°), and acos gives about 0.01745 rad, which is
                // then multiplied by EQUATORIAL_AXIS and 1000.
                double d1 = Math.sin(curLat) * Math.sin(landmarkLat)
                    + Math.cos(curLat) * Math.cos(landmarkLat) * Math.cos(landmarkLon - curLon);
                landmark.distance = Math.acos(d1) * NswBaaSManager.EQUATORIAL_AXIS * 1000.0D;  //距離計算 メートル単位
            }
            // Sorting with NearComparator puts the nearest landmark at index 0, so the first limit
            // entries are the closest.
            Collections.sort(list.lm, new NearComparator());

            //距離の近い順に登録（最大19個）
            ArrayList<Geofence> fenceList =
                new ArrayList<Geofence>();
            int limit = 0;
            // limit is the smaller of the list size and 19: 5 landmarks give 5, and 25 landmarks
            // give 19.
            if (GEOFENCE_NUM_MAX > list.lm.size()){
                limit = list.lm.size();
            }else{
                limit = GEOFENCE_NUM_MAX;
            }
            for(int i = 0; i < limit; i++) {
                Landmark m = list.lm.get(i);
                // Out-of-range coordinates are skipped but still use up a slot, so fewer than
                // limit enter fences can be added.
                if(m.lat > 90.0D || m.lat < -90D ||
                    m.lon > 180.0D || m.lon < -180D){
                    continue;
                }
                // An entering fence that never expires.
                fenceList.add(createGeofence(m.id, m.lat, m.lon, m.rad, Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_ENTER));
            }

            //現在地を中心に、最後に登録したlandmarkまでの距離を半径とするfollow-upのgeofenceを追加する。
            fenceList.add(createGeofence("follow-up",
                myloc.getLatitude(), myloc.getLongitude(),
                (float) list.lm.get(limit-1).distance, Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_EXIT));

            // With no earlier PendingIntent, one is created with the same request code and intent,
            // so the next pass's FLAG_NO_CREATE lookup finds it and removes these fences.
            if(pending == null){
                pending = PendingIntent.getService(getApplicationContext(),
                    0, cmd, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            mLocationClient.addGeofences(fenceList, pending, this);
        }
    }

    /**
     * Wraps Geofence.Builder to make one circular fence of rad metres around lat/lon with the
     * given transition type and expiry.
     */
    private Geofence createGeofence(String geofenceId, double lat, double lon,
                                         float rad, long expirationDuration, int transitionType){
        return new Geofence.Builder()
            .setRequestId(geofenceId)
            .setTransitionTypes(transitionType)
            .setCircularRegion(lat, lon, rad)
            .setExpirationDuration(expirationDuration)
            .build();
    }

    /**　以下インタフェースの実装メソッド **/
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] requestIds) {
        // Clearing the flag ends the wait in addGeoFences whatever statusCode reports; the
        // pending-intent variant below does the same.
        mIsRemoving = false;
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
        mIsRemoving = false;
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
    }
}
