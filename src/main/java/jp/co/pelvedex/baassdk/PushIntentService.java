/*
 * Handles each push handed over by PushReceiver on a worker thread and decides whether to show a
 * notification. The checks run in order: the push permission preference, parsing of the extras by
 * PushMessageParser, the location preference when the push carries a radius, then the
 * onPushReceived hook. When the hook returns false, the push must pass a radius check against the
 * device's last location, a message ID prefix filter and a duplicate or daily-repeat check in
 * AcceptPushIdDao before a receipt log is sent and NotificationController shows it. Every exit
 * calls PushReceiver.completeWakefulIntent so that the wake lock held by the receiver is released.
 */
package jp.co.pelvedex.baassdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PushIntentService extends IntentService implements ConnectionCallbacks, OnConnectionFailedListener {
	private static final String TAG = PushIntentService.class.getSimpleName();
	/**
	 * Extra key used both for reading a JSON push from the incoming extras and for passing the
	 * push to NotifyActivity.
	 */
	static final String NBSDK_EXTRA_PUSHDATA = "NBSDK_MODEL_PUSH";
	private static final String NBSDK_NOTIFICATION_TYPE_CONTENT = "NBX";
	private static final String NBSDK_NOTIFICATION_TYPE_MESSAGE = "NBM";

	/**
	 * コンストラクタ
	 */
	public PushIntentService() {
		super("PushIntentService");
	}

	/**
	 * Connection callbacks are left empty; onHandleIntent polls isConnected instead of waiting for
	 * onConnected.
	 */
	@Override
	public final void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onConnected(Bundle connectionHint) {
	}

	/**
	 * プッシュメッセージを処理する
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		// Every early return below calls completeWakefulIntent itself, because returning from
		// inside the try skips the call after the catch block.
		try {
			if (intent.getAction().equals(NswBaaSManager.NBSDK_ACTION_PUSH)) {
				final NswBaaSManager instance = NswBaaSManager.getInstanse(getApplicationContext());
				PrefsController prefs = instance.getPrefsController();
				// Display of pushes counts as enabled when the preference was never written.
				boolean usePush = prefs.getBoolean(NswBaaSManager.NBSDK_PREF_USE_PUSH, true);
				if (!usePush) {
					// pushを許可していない場合はreturn
					PushReceiver.completeWakefulIntent(intent);
					return;
				}
				Bundle extras = intent.getExtras();
				// An empty bundle is dropped without any notification.
				if (!extras.isEmpty()) {
					final ModelPush push = PushMessageParser.parse(extras);
					final ApiController controller = instance.getApiController();
					if (null == push) {
						// push json parse error
						final String message = "Json parse error. PushIntentService.onHandleIntent() : " + extras;
						controller.doError(controller.getErrorRequest(message));
						PushReceiver.completeWakefulIntent(intent);
						return;
					}
					
					// 位置情報が必要な場合のチェック (nb_rad>0)
					if (push.nb_rad > 0) {
						// A positive radius means the push targets an area, so it is dropped
						// outright when location use is disabled, before a subclass ever sees it.
						boolean useLocation = prefs.getBoolean(NswBaaSManager.NBSDK_PREF_USE_LOCATION, true);
						if (!useLocation) {
							// Locationを許可していない場合はreturn
							PushReceiver.completeWakefulIntent(intent);
							return;
						}
					}
					
					// Subclass hook: true means the app handles the push itself, so only the
					// receipt is recorded in the else branch; false continues with the built-in
					// notification.
					boolean ret = onPushReceived(intent);
					// Latitudes beyond ±90 or longitudes beyond ±180 drop the push before any
					// location lookup.
					if (!ret) {
						// Push通知
						if (push.nb_rad > 0) {
							// 位置のチェック (nb_rad>0)
							// プッシュメッセージ.緯度のバリデーションチェック
							if (push.nb_lat > 90 || push.nb_lat < -90) {
								PushReceiver.completeWakefulIntent(intent);
								return;
							}
							// プッシュメッセージ.経度のバリデーションチェック
							if (push.nb_lon > 180 || push.nb_lon < -180) {
								PushReceiver.completeWakefulIntent(intent);
								return;
							}
							// 現在位置を取得し、範囲内かチェック
							LocationClient locationClient =
									new LocationClient(getApplicationContext(), this, this);
							locationClient.connect();
							// Polls every 100 ms while i is at most 10000, allowing about 10
							// seconds to connect; an interrupted sleep does not advance i, so the
							// wait can run longer.
							int i = 0;
							while (!locationClient.isConnected()
									&& i <= 10000) {
								try {
									Thread.sleep(100);
									i += 100;
								} catch (InterruptedException ex) {
								}
							}
							if (!locationClient.isConnected()) {
								locationClient.disconnect();
								PushReceiver.completeWakefulIntent(intent);
								return;
							}
							// Only the last known location is used; no fresh fix is requested.
							Location curLocation =
									locationClient.getLastLocation();
							
							locationClient.disconnect();
							if (null == curLocation) {
								// 現在位置が不明な場合は範囲内か判定できないため通知しない
								PushReceiver.completeWakefulIntent(intent);
								return;
							}
	
							// プッシュメッセージ.位置情報緯度をRAD単位変換
							double pushLat = push.nb_lat * Math.PI / 180;
							// プッシュメッセージ.位置情報経度をRAD単位変換
							double pushLon = push.nb_lon * Math.PI / 180;
							// 現在位置.位置情報緯度をRAD単位変換
							double curLat = curLocation.getLatitude() * Math.PI / 180;
							// 現在位置.位置情報経度をRAD単位変換
							double curLon = curLocation.getLongitude() * Math.PI / 180;
							// 現在位置との距離計算(メートル)
							double distance = Math.acos(
											Math.sin(curLat) * Math.sin(pushLat)
											+ Math.cos(curLat) * Math.cos(pushLat)
											* Math.cos(pushLon - curLon))
											* NswBaaSManager.EQUATORIAL_AXIS * 1000;
							// distance is the great-circle distance from the spherical law of
							// cosines: the central angle in radians times
							// NswBaaSManager.EQUATORIAL_AXIS times 1000. Identical points give
							// acos(1) = 0, which is always in range; anything farther than nb_rad
							// drops the push.
							if (distance > push.nb_rad) {
								PushReceiver.completeWakefulIntent(intent);
								return;
							}
						}
						
						// Only IDs starting with NBM go on to be shown; NBX IDs and any other
						// prefix end processing here.
						if (push.nb_mid.startsWith(NBSDK_NOTIFICATION_TYPE_CONTENT)) {
							// プッシュメッセージ.メッセージIDが「NBX」で始まる
							PushReceiver.completeWakefulIntent(intent);
							return;
						} else if (push.nb_mid.startsWith(NBSDK_NOTIFICATION_TYPE_MESSAGE)) {
							// プッシュメッセージ.メッセージIDが「NBM」で始まる
						} else {
							PushReceiver.completeWakefulIntent(intent);
							return;
						}
						
						// プッシュ送信済みチェック
						int notificationId = -1;
						final AcceptPushIdDao pushDao = new AcceptPushIdDao(getApplicationContext());
						final ModelAcceptPushId pushId = new ModelAcceptPushId();
						pushId.id = push.nb_mid;
						// count is how many times this message ID was already accepted; for a
						// non-repeating push any earlier acceptance suppresses it.
						pushId.count = pushDao.getCount(pushId);
						if (1 != push.nb_rpt) {
							if (0 < pushId.count) {
								// 送信済み
								PushReceiver.completeWakefulIntent(intent);
								return;
							}
						} else {
							// 繰り返し通知
							long lastDate = pushDao.exist(pushId);
							// For nb_rpt 1 a stored date allows one display per day. If the last
							// notification was Monday 10:00, a push on Tuesday at 09:59 gives last
							// plus one day = Tuesday 10:00, which is not before now, so it is
							// suppressed. At Tuesday 10:01 it is shown again under the old
							// notification ID, and the row's date and count are updated.
							if (lastDate > 0) {
								// 既に通知済み
								final Calendar last = Calendar.getInstance();
								last.setTimeInMillis(lastDate);
								final Calendar now = Calendar.getInstance();
								last.add(Calendar.DATE, 1);
								if (!last.before(now)) {
									// 通知時間が過ぎていない場合は通知しない
									PushReceiver.completeWakefulIntent(intent);
									return;
								}
								// 通知ID取得
								notificationId = pushDao.getNotifyId(pushId);
								pushId.notify_id = notificationId;
								pushId.notify_date = now.getTimeInMillis();
								pushId.count++;
								pushDao.update(pushId);
							}
						}
						
						// 新規通知
						if (-1 == notificationId) {
							// 通知ID発行
							notificationId = prefs.getInt(NotificationController.NBSDK_PREF_NOTIFICATION_ID, NotificationController.NBSDK_NOTIFICATION_ID_DEFAULT_START_VALUE);
							++notificationId;
							final SharedPreferences.Editor edit = prefs.startEdit();
							prefs.putInt(edit, NotificationController.NBSDK_PREF_NOTIFICATION_ID, notificationId);
							prefs.endEdit(edit);
							pushId.notify_id = notificationId;
							pushId.notify_date = Calendar.getInstance().getTimeInMillis();
							pushId.count = 1;
							pushDao.insert(pushId);
						}
						// Notificationを表示する。
						final ArrayList<ModelSendNtfLogReq> logList = new ArrayList<ModelSendNtfLogReq>();
						ModelSendNtfLogReq sendNtfLog = new ModelSendNtfLogReq();
						sendNtfLog.pub_message_id = push.nb_mid;
						sendNtfLog.state = NswBaaSManager.NBSDK_MESSAGE_STATE_RECEIVE;
						// The receipt time is formatted in GMT as yyyy/MM/dd HH:mm:ss and sent
						// synchronously before the notification is shown, so this worker thread
						// waits on the request.
						final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						format.setTimeZone(TimeZone.getTimeZone("GMT"));
						final String dateString = format.format(new Date());
						sendNtfLog.date = dateString;
						logList.add(sendNtfLog);
						controller.SYNCdoNtfLog(logList);
						// The notification opens NotifyActivity with the whole push as JSON;
						// CLEAR_TOP with SINGLE_TOP lets an existing instance be reused instead of
						// stacking a new one.
						Intent intentNotifyActivity = new Intent(getApplicationContext(), NotifyActivity.class);
						Gson gson = new Gson();
						intentNotifyActivity.putExtra(NBSDK_EXTRA_PUSHDATA, gson.toJson(push));
						intentNotifyActivity.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						NotificationController.sendNotification(
								getApplicationContext(),
								instance, 
								intentNotifyActivity, 
								push.nb_title, 
								push.nb_msg, 
								notificationId);
					} else {
						// The subclass handled the push, so only acceptance is recorded: an
						// existing row gets a higher count and a fresh date, and a new row is
						// inserted with notify_id -1 because no notification was created.
						final AcceptPushIdDao pushDao = new AcceptPushIdDao(getApplicationContext());
						final ModelAcceptPushId pushId = new ModelAcceptPushId();
						pushId.id = push.nb_mid;
						pushId.count = pushDao.getCount(pushId);
						if (0 < pushId.count) {
							// 送信済み
							pushId.count++;
							// 通知ID取得
							pushId.notify_id = pushDao.getNotifyId(pushId);
							final Calendar now = Calendar.getInstance();
							pushId.notify_date = now.getTimeInMillis();
							pushDao.update(pushId);
						} else {
							// 未送信
							pushId.count = 1;
							// 通知ID
							pushId.notify_id = -1;
							// 通知時間
							final Calendar now = Calendar.getInstance();
							pushId.notify_date = now.getTimeInMillis();
							pushDao.insert(pushId);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// Reached on normal completion and after any swallowed exception, so the wake lock is
		// released either way.
		PushReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Override to handle pushes in the app; returning true skips the SDK's location, prefix,
	 * duplicate and notification handling. The default returns false.
	 */
	protected boolean onPushReceived(Intent intent) {
		return false;
	}
}
