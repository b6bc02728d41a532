/*
 * Handles geofence transitions delivered as intents, but only while location use is enabled in
 * preferences (on by default). On entry, it asks the backend synchronously for messages tied to
 * the landmark whose ID is the geofence request ID. Each returned message with a message ID is fed
 * back into the app's push service as serialized push data. On exit, it starts
 * LocationIntentService. Every exception is caught and dropped, so a failed transition ends
 * silently.
 */
package jp.co.pelvedex.baassdk;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class GeofenceIntentService extends IntentService {

	private static final String TAG = GeofenceIntentService.class.getSimpleName();
	
	public GeofenceIntentService() {
		super("GeofenceService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			NswBaaSManager manager = NswBaaSManager.getInstanse(this.getApplicationContext());

			boolean useLocation = manager.getPrefsController().getBoolean(NswBaaSManager.NBSDK_PREF_USE_LOCATION, true);
			if (useLocation == true) {
				if (LocationClient.hasError(intent)) {
					LocationClient.getErrorCode(intent);
				} else {
					List<Geofence> geofences = LocationClient.getTriggeringGeofences(intent);	
					
					if (geofences != null) {
						for (int iGeofences = 0; iGeofences < geofences.size(); iGeofences++) {
							Geofence singleGeofence = geofences.get(iGeofences);
							
							// One intent can carry several geofences, and all of them share the
							// single transition type read from the intent.
							int transitionType = LocationClient.getGeofenceTransition(intent);
							String id = singleGeofence.getRequestId();

							
							// ジオフェンシング「ENTER」イベントの処理
							if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
								ApiController api = manager.getApiController();
								List<ModelSendReqLmMsgReq> reqs = new ArrayList<ModelSendReqLmMsgReq>();
								ModelSendReqLmMsgReq req = new ModelSendReqLmMsgReq();
								req.landmark_id = id;
								reqs.add(req);
								// This is a blocking network call, which works here because
								// IntentService runs onHandleIntent on a worker thread.
								ModelReceiveReqLmMsg messageResponses = api.SYNCdoReqLmMsg(reqs);
								// メッセージの受信処理
								if (messageResponses == null || messageResponses.response == null) {
									// An empty reply skips only this geofence; the remaining ones
									// are still processed.
									continue;
								}
								
								Gson gson = new Gson();
								for (ModelReceiveReqLmMsgRes res : messageResponses.response) {
									if (res.content.data != null && res.content.data.nb_mid != null && !TextUtils.isEmpty(res.content.data.nb_mid)) {
										Intent pushIntent = new Intent(NswBaaSManager.NBSDK_ACTION_PUSH);
										// Limiting the intent to this package keeps the push
										// action within this app.
										pushIntent.setPackage(this.getApplicationContext().getPackageName());
										pushIntent.putExtra(PushIntentService.NBSDK_EXTRA_PUSHDATA, gson.toJson(res.content.data, ModelPush.class));
										this.startService(pushIntent);
									}
								}
							} else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
								// ジオフェンシング「EXIT」イベントの処理
								
								// 位置情報取得サービスを起動する
								ComponentName cn = new ComponentName(this.getApplicationContext().getPackageName(), LocationIntentService.class.getName());
								Intent loc = new Intent();
								loc.setComponent(cn);
								this.startService(loc);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// 例外は無視する
		}
	}
}
