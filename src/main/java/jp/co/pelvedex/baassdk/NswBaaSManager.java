/*
 * Serves as the entry point of an Android push and location SDK. It checks the project number and
 * SDK id, keeps settings in shared preferences through PrefsController, registers with GCM,
 * fetches landmark lists, and schedules a repeating alarm that starts LocationIntentService. The
 * controllers, context and location client sit in static fields, so every caller shares them. init
 * must run before most public methods, because those methods use mPrefs, mApi, mLand and mRetry
 * directly, and init is what assigns them. Setting changes are compared with the stored values,
 * and only a real change is written locally and then sent to the server through ApiController.
 */
package jp.co.pelvedex.baassdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationClient.OnRemoveGeofencesResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Final singleton whose constructor is package-private, so outside callers obtain it only through
 * getInstanse.
 */
public final class NswBaaSManager {
	
	/** This APP Debug Switch */
	static final boolean SDK_DEBUG_LOG = false;
	
	/** Semi-Major Axis of Earth (semi-major axis). */
	static final double EQUATORIAL_AXIS = 6378.137;
	
	/** Preferences: Client App Id */
	static final String NBSDK_PREF_CLIENT_APP_ID = "pref_client_app_id";
	/** Preferences: SDK Id */
	static final String NBSDK_PREF_SDK_ID = "pref_sdk_id";
	/** Preferences: Project No */
	static final String NBSDK_PREF_PROJECT_NO = "pref_project_no";
	/** Preferences: Notification Large Icon Id */
	static final String NBSDK_PREF_NOTIFICSTION_LARGE_ICON_ID = "pref_notification_large_icon_id";
	/** Preferences: Notification Small Icon Id */
	static final String NBSDK_PREF_NOTIFICSTION_SMALL_ICON_ID = "pref_notification_icon_id";
	/** Preferences: Notification Sound Uri */
	static final String NBSDK_PREF_NOTIFICSTION_SOUND_URI = "pref_notification_sound_uri";
	/** Preferences: Notification Vibrate Pattern */
	static final String NBSDK_PREF_NOTIFICSTION_VIB_PATTERN = "pref_notification_vib_pattern";
	/** Preferences: RegistrationId Sended */
	static final String NBSDK_PREF_REGISTRATION_ID_SENDED = "pref_registration_id_sended";
	/** Preferences: User Data1 */
	static final String NBSDK_PREF_USER_DATA1 = "pref_user_data1";
	/** Preferences: User Data2 */
	static final String NBSDK_PREF_USER_DATA2 = "pref_user_data2";
	/** Preferences: User Data3 */
	static final String NBSDK_PREF_USER_DATA3 = "pref_user_data3";
	/** Preferences: User Data4 */
	static final String NBSDK_PREF_USER_DATA4 = "pref_user_data4";
	/** Preferences: User Data5 */
	static final String NBSDK_PREF_USER_DATA5 = "pref_user_data5";
	/** Preferences: Use Push Notification Flag */
	static final String NBSDK_PREF_USE_PUSH = "pref_use_push";
	/** Preferences: Use Location Notification Flag */
	static final String NBSDK_PREF_USE_LOCATION = "pref_use_location";
	/** Preferences: Default Start Class */
	static final String NBSDK_PREF_DEFAULT_START_CLASS = "pref_default_start_class";
	
	/** PUSH-CAST Action */
	static final String NBSDK_ACTION_PUSH = "nbsdk.intent.action.PUSH";
	
	/**
	 * Stored in place of a pattern when setNotificationVibratePattern receives null.
	 */
	static final String NBSDK_VIBRATE_DONTUSE = "DONTUSE";
	/**
	 * Appended after every pattern element, including the last one.
	 */
	static final String NBSDK_VIBRATE_PATTERN_DELIMITER = ",";
	
	/**
	 * Together with the next two constants, these are the only states sendMessageStatusUpdate
	 * accepts; any other int throws.
	 */
	public static final int NBSDK_MESSAGE_STATE_RECEIVE = 1;
	public static final int NBSDK_MESSAGE_STATE_OPEN = 2;
	public static final int NBSDK_MESSAGE_STATE_DONE = 3;
	private final static String TAG = NswBaaSManager.class.getSimpleName();
	
	/**
	 * The controllers are created lazily by their getters, and init replaces them with fresh
	 * instances on every call.
	 */
	private static ApiController mApi = null;
	private static GcmController mGcm = null;
	private static LandmarkController mLand = null;
	private static PrefsController mPrefs = null;
	private static RetryController mRetry = null;
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, so the location alarm repeats roughly every 30 minutes.
	 */
	private static long mLocationUpdateInterval = 30 * 60 * 1000;
	/**
	 * Set by removeGeofences and read by the callbacks below, which cancel it once the removal
	 * attempt ends.
	 */
	static PendingIntent mPendingIntent = null;
	private static Context mContext = null;
	private static NswBaaSManager mInstanse = null;
	/**
	 * Toggled by setIsDebug; init logs id and project-number changes only while it is true.
	 */
	private static boolean mIsDebugLog = false;
	/**
	 * Assigned only in removeGeofences, and disconnected by the callbacks once the removal attempt
	 * ends.
	 */
	static LocationClient mLocationClient = null;
	
	private static ConnectionCallbacks mConnectionCallback = new ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle arg0) {
			try{
				// Removes the geofences registered with the same PendingIntent; the result
				// listener then disconnects the client and cancels the intent.
				mLocationClient.removeGeofences(mPendingIntent, mRemoveGeofencesResultListener);
			}catch(Exception e){
				// If removal throws, the result listener never runs, so the same cleanup is done
				// here instead.
				mLocationClient.disconnect();
				mPendingIntent.cancel();
			}
		}

		@Override
		public void onDisconnected() {
		}
	};
	
	/**
	 * A failed connection takes no action; the client and the PendingIntent are left as they are.
	 */
	private static OnConnectionFailedListener mConnectionFailedListener = new OnConnectionFailedListener(){
		/** ------------------------------------------------------------ GooglePlayService:ConnectionFailedListner */
		@Override
		public void onConnectionFailed(ConnectionResult arg0) {
		}
	};
	
	 /**
	  * Both callbacks ignore the status code and run the same cleanup, whatever the outcome of the
	  * removal.
	  */
	 static OnRemoveGeofencesResultListener mRemoveGeofencesResultListener = new OnRemoveGeofencesResultListener(){
		@Override
		public void onRemoveGeofencesByPendingIntentResult(int arg0, PendingIntent arg1) {
			mLocationClient.disconnect();
			mPendingIntent.cancel();
		}

		@Override
		public void onRemoveGeofencesByRequestIdsResult(int arg0, String[] arg1) {
			mLocationClient.disconnect();
			mPendingIntent.cancel();
		}
	 };
	
	/**
	 * Writes the static mContext, so the context of the most recent construction is the one every
	 * method uses.
	 */
	NswBaaSManager(Context context){
		mContext = context;
	}
	
	/**
	 * Rejects bad start ids with IllegalArgumentException. For example, "ABCDEFGHIJ.NAA." followed
	 * by a 36-character part passes, while "x.NAA" fails because it splits into only two parts.
	 */
	private void checkStartIDs(String projectNo, String sdkId){
		if(projectNo == null || TextUtils.isEmpty(projectNo)){
			throw new IllegalArgumentException(SdkMessage.PROJECT_NUMBER_INVALID);
		}
		if(sdkId == null || TextUtils.isEmpty(sdkId)){
			throw new IllegalArgumentException(SdkMessage.SDK_ID_INVALID);
		}
		// The dot is escaped because split takes a regular expression, and a bare "." would match
		// every character.
		String[] ids = sdkId.split("\\.");
		if(ids.length != 3){
			throw new IllegalArgumentException(SdkMessage.SDK_ID_INVALID);
		}
		if(ids[0].length() != 10){
			throw new IllegalArgumentException(SdkMessage.SDK_ID_INVALID);
		}
		if(! ids[1].equals("NAA")){
			throw new IllegalArgumentException(SdkMessage.SDK_ID_INVALID);
		}
		if(ids[2].length() != 36){
			throw new IllegalArgumentException(SdkMessage.SDK_ID_INVALID);
		}
	}
	
	/**
	 * Later calls return the first instance and ignore the context they are given.
	 */
	public static NswBaaSManager getInstanse(Context context){
		if(mInstanse == null){
			mInstanse = new NswBaaSManager(context);
		}
		return mInstanse;
	}
	
	public static boolean getIsDebug(){
        
		return mIsDebugLog;
	}
	
	/**
	 * Starts removing geofences only if a PendingIntent for GeofenceIntentService already exists;
	 * otherwise it does nothing.
	 */
	private void removeGeofences(){
		// Create an explicit Intent
		Intent intent = new Intent(getContext(), GeofenceIntentService.class);
		// FLAG_NO_CREATE returns an existing PendingIntent with request code 0 or null, and never
		// creates a new one.
		mPendingIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
		if(mPendingIntent !=null){
			// Removal finishes asynchronously: connect() connects, onConnected removes the geofences,
			// and the result listener disconnects and cancels the PendingIntent.
			mLocationClient = new LocationClient(getContext(), mConnectionCallback, mConnectionFailedListener);
			if(mLocationClient != null){
				mLocationClient.connect();
			}
		}
	}
	
	/**
	 * A new project number invalidates the GCM registration, so the stored token is cleared and
	 * the sent flag is set to "0".
	 */
	private void resetProjectNo(){

		/** Project-Number 変更のため、RegistrationId と RegistrationId-Exist を破棄 */
		SharedPreferences.Editor editer = mPrefs.startEdit();
		mPrefs.putString(editer, GcmController.NBSDK_PREF_REGISTRATION_ID, "");
		mPrefs.putString(editer, NBSDK_PREF_REGISTRATION_ID_SENDED, "0");
		mPrefs.endEdit(editer);
	}
	
	/**
	 * A new SDK id also clears the client app id and deletes every pending retry, since those
	 * entries belonged to the old id.
	 */
	private void resetSdkId(){

		/** SDK-ID 変更のため、ClientAppID と RegistrationId と RegistrationId-Exist を破棄 */
		SharedPreferences.Editor editer = mPrefs.startEdit();
		mPrefs.putString(editer, NBSDK_PREF_CLIENT_APP_ID, "");
		mPrefs.putString(editer, GcmController.NBSDK_PREF_REGISTRATION_ID, "");
		mPrefs.putString(editer, NBSDK_PREF_REGISTRATION_ID_SENDED, "0");
		mPrefs.endEdit(editer);
		
		/** 再送信対象をすべて破棄 */
		RetryInfoDao retryDao = new RetryInfoDao(getContext());
		retryDao.deleteAll();
	}
	
	public static void setIsDebug(boolean isDebug){
		mIsDebugLog = isDebug;
	}
	
	/**
	 * When location use is off, geofences are removed and no alarm is scheduled.
	 */
	private void startAlarmService(){
		
		boolean useLocation = mPrefs.getBoolean(NBSDK_PREF_USE_LOCATION, true);
		if(useLocation == false){
			removeGeofences();
			return;
		}

		/** AlarmService開始 */
		// Create an explicit Intent
		Intent intent = new Intent(mContext, LocationIntentService.class);
	
		// 引数 requestCode の値は、-1のみを使用中
		PendingIntent pendingAlarmIntent = PendingIntent.getService(mContext, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device. The first run is about 60 seconds from now, and later runs
		// come every mLocationUpdateInterval, inexactly, so the system may batch them.
		alarmManager.setInexactRepeating(
				AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + 1000 * 60, //60秒後から開始する。
				mLocationUpdateInterval, 
				pendingAlarmIntent);
	}
	
	/**
	 * Cancels the alarm only if the request-code -1 PendingIntent exists; with FLAG_NO_CREATE a
	 * missing one comes back as null and nothing happens.
	 */
	private void stopAlarmService(){
		// Create an explicit Intent
		Intent intent = new Intent(mContext, LocationIntentService.class);
		// 引数 requestCode の値は、-1のみを使用中
		PendingIntent pendingAlarmIntent = PendingIntent.getService(mContext, -1, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingAlarmIntent != null){
			AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingAlarmIntent);
			// Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null
			// until startAlarmService creates it again.
			pendingAlarmIntent.cancel();
		}
	}
	
	/**
	 * This getter and the other controller getters create their controller on first use and reuse
	 * it afterwards.
	 */
	ApiController getApiController(){
		if(mApi == null){
			mApi = new ApiController(this);
		}
		return mApi;
	}
	
	Context getContext() {
		return mContext;
	}
	
	GcmController getGcmController(){
		if(mGcm == null){
			mGcm = new GcmController(this);
		}
		return mGcm;
	}
	
	LandmarkController getLandmarkController(){
		if(mLand == null){
			mLand = new LandmarkController(this);
		}
		return mLand;
	}
	
	/**
	 * Runs on a new background thread, so the callback is invoked on that thread and not on the
	 * caller's. It tries a synchronous server update first, falls back to the cached list, and
	 * passes null when neither yields any landmarks.
	 */
	public void getLandmarks(final GetLandmarksCallback callback){
		if(callback == null){
			throw new NullPointerException(SdkMessage.MESSAGE_CALLBACK_NULL);
		}
		Thread th = null;
		try{
			th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					HashSet<Landmark> landmarks = null;
					ModelLandmarkList list = getLandmarkController().SYNCUpdateLandmarkList();
					if(list == null){
						list = getLandmarkController().getLandmarkList();
					}
					if(callback != null){
						if(list != null && (list.lm != null && list.lm.size() > 0 )){
								// The copy into a HashSet drops any duplicate landmarks, assuming
								// Landmark defines equality.
								landmarks = new HashSet<Landmark>(list.lm);
						}
						callback.onLandmarkCallback(landmarks);
					}
				}
			});
			th.start();

		}catch(Exception e){
			if(callback != null){
				callback.onLandmarkCallback(null);
			}
		}
	}
	
	/**
	 * Looks up the push message id through AcceptPushIdDao and returns what exist reports for it;
	 * a null or empty id throws.
	 */
	public long getLastReceivedTime(String pushMsgID){
		if(pushMsgID == null || TextUtils.isEmpty(pushMsgID)){
			throw new IllegalArgumentException(SdkMessage.MESSAGE_ID_INVALID);
		}
		
		AcceptPushIdDao dao = new AcceptPushIdDao(getContext());
		ModelAcceptPushId check = new ModelAcceptPushId();
		check.id = pushMsgID;
		return dao.exist(check);
	}
	
	/**
	 * Reads true when the preference has never been written.
	 */
	public boolean getLocationPermission(){
		return mPrefs.getBoolean(NBSDK_PREF_USE_LOCATION, true);
	}
	
	long getLocationUpdateInterval() {
		return mLocationUpdateInterval;
	}
	
	/**
	 * Returns null for a null intent or when the parser yields no push; otherwise returns its
	 * nb_mid.
	 */
	public String getMessageID(Intent intent){
		String res = null;
		if(intent != null){
			Bundle bundle = intent.getExtras();
			ModelPush push = PushMessageParser.parse(bundle);
			if(push != null){
				res = push.nb_mid;
			}
		}
		return res;
	}
	
	PrefsController getPrefsController(){
		if(mPrefs == null){
			mPrefs = new PrefsController(this);
		}
		return mPrefs;
	}
	
	public boolean getPushPermission(){
		return mPrefs.getBoolean(NBSDK_PREF_USE_PUSH, true);
	}
	
	/**
	 * Returns the count AcceptPushIdDao holds for this message id; a null or empty id throws.
	 */
	public int getReceivedCount(String pushMsgID){
		if(pushMsgID == null || TextUtils.isEmpty(pushMsgID)){
			throw new IllegalArgumentException(SdkMessage.MESSAGE_ID_INVALID);
		}
		
		AcceptPushIdDao dao = new AcceptPushIdDao(getContext());
		ModelAcceptPushId check = new ModelAcceptPushId();
		check.id = pushMsgID;
		return dao.getCount(check);
	}
	
	RetryController getRetryController() {
		if(mRetry == null){
			mRetry = RetryController.getInstanse(this);
		}
		return mRetry;
	}
	
	/**
	 * Always returns five entries, and any value never set comes back as "".
	 */
	public String[] getUserDatas(){
		String[] strs = new String[5];
		strs[0] = mPrefs.getString(NBSDK_PREF_USER_DATA1, "");
		strs[1] = mPrefs.getString(NBSDK_PREF_USER_DATA2, "");
		strs[2] = mPrefs.getString(NBSDK_PREF_USER_DATA3, "");
		strs[3] = mPrefs.getString(NBSDK_PREF_USER_DATA4, "");
		strs[4] = mPrefs.getString(NBSDK_PREF_USER_DATA5, "");
		return strs;
	}
	
	/**
	 * The order matters: the ids are validated first, stored values are compared before they are
	 * overwritten, GCM registration comes next, then landmarks and retries, and finally the alarm
	 * is restarted.
	 */
	public void init(String projectNo, String sdkId){
		checkStartIDs(projectNo, sdkId);
		
		// A fresh ApiController is created and its server list updated before any request below
		// uses it.
		mApi = new ApiController(this);
		mApi.updateServerList();

		mPrefs = new PrefsController(this);
		
		/** SDK_IDが変更されている？ */
		String s1 = mPrefs.getString(NBSDK_PREF_SDK_ID, "");
		String s2 = mPrefs.getString(NBSDK_PREF_PROJECT_NO, "");

		// An empty stored id means nothing was saved before, so no reset runs; only a different,
		// non-empty stored id clears the old data. The project number just below is checked the
		// same way.
		if(TextUtils.isEmpty(s1) == false && s1.equals(sdkId) == false){
			this.resetSdkId();
			if(getIsDebug()){
				Log.i(TAG, SdkMessage.SDK_ID_CHANGED);
			}
		}
		
		/** Project Number が変更されている？ */
		if(TextUtils.isEmpty(s2) == false && s2.equals(projectNo) == false){
			this.resetProjectNo();
			if(getIsDebug()){
				Log.i(TAG, SdkMessage.PROJECT_NO_CHANGED);
			}
		}

		/** 今回の SDK_ID と Project Number で登録 */
		SharedPreferences.Editor editer = mPrefs.startEdit();
		// Saved after both comparisons so that the next init compares against these values.
		mPrefs.putString(editer, NBSDK_PREF_SDK_ID, sdkId);
		mPrefs.putString(editer, NBSDK_PREF_PROJECT_NO, projectNo);
		mPrefs.endEdit(editer);
		
		s1 = mPrefs.getString(NBSDK_PREF_CLIENT_APP_ID, "");
		
		mGcm = new GcmController(this);
		// With no registration id stored, GCM registration starts. Otherwise the stored token is
		// sent with Add-Push, but only when the sent flag is empty.
		if(mGcm.needRegister()){
			/** 登録済みGCM_RegistrationIDがない場合 */
			
			mGcm.register();
		}else{
			/** 登録済みGCM_RegistrationIDがある場合 */
			
			s2 = mPrefs.getString(NBSDK_PREF_REGISTRATION_ID_SENDED, "");
			/** GCM_RegistrationIDがサーバー送信済みかチェック */
			if(s2 == null || TextUtils.isEmpty(s2)){
				/** 未送信の場合、Add-Pushで自動登録 */
				List<ModelSendAddPushReq> list = new ArrayList<ModelSendAddPushReq>();
				// Wraps the stored registration id as a one-element request list.
				ModelSendAddPushReq req = new ModelSendAddPushReq();
				req.token = mPrefs.getString(GcmController.NBSDK_PREF_REGISTRATION_ID, "");
				list.add(req);
				
				mApi.doAddPush(list);
			}
		}
		
		mLand = new LandmarkController(this);
		
		/** 自動登録 : 位置情報利用許可がある場合 */
		boolean useLocation = mPrefs.getBoolean(NBSDK_PREF_USE_LOCATION, true);
		// Landmarks are fetched only while location use is allowed, which is the default when the
		// preference is unset.
		if(useLocation){
			mLand.updateLandmarkList();
		}
		
		mRetry = RetryController.getInstanse(this);

		/**
		 * AlarmServiceの状態チェック
		 * 停止ー＞開始のパターンとする。
		 */
		stopAlarmService();
		// The stop call has already cancelled any alarm left from an earlier init. Here the alarm
		// is created anew, or, with location off, geofences are removed and no alarm is set.
		startAlarmService();
	}
	
	/**
	 * Cancels pending API and landmark work and stops retries; resume restarts only the retries.
	 */
	public void pause() {
		mApi.cancel();
		mLand.cancel();
		mRetry.stopRetry();
	}
	
	public void resume() {
		mRetry.startRetry();
	}
	
	public void sendMessageStatusUpdate(String pub_message_id, int stat){
		
		if(pub_message_id == null || TextUtils.isEmpty(pub_message_id)){
			throw new IllegalArgumentException(SdkMessage.MESSAGE_ID_INVALID);
		}
		
		if(stat != NBSDK_MESSAGE_STATE_RECEIVE && stat != NBSDK_MESSAGE_STATE_OPEN && stat != NBSDK_MESSAGE_STATE_DONE){
			throw new IllegalArgumentException(SdkMessage.MESSAGE_STATUS_INVALID);
		}
		
		List<ModelSendNtfLogReq> list = new ArrayList<ModelSendNtfLogReq>();
		ModelSendNtfLogReq req = new ModelSendNtfLogReq();
		req.pub_message_id = pub_message_id;
		req.state = stat;
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. With
		// the GMT zone, 15:00 local time at UTC+9 is written as 06:00:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		req.date = sdf.format(new Date());
		 
		list.add(req);
		
		// Goes through getApiController, so the log request is sent even if init has not created
		// mApi yet.
		getApiController().doNtfLog(list);
	}
	
	/**
	 * Saves the intent as a URI string, or "" for null; any exception is caught and ignored.
	 */
	public void setDefaultStartIntent(Intent intent){
		try{
			/** Prefsを開く */
			if(mPrefs == null){
				mPrefs = getPrefsController();
			}
			
			/** Prefs を書き込み用に更新 */
			SharedPreferences.Editor editer = mPrefs.startEdit();
			if(intent == null){
				mPrefs.putString(editer, NBSDK_PREF_DEFAULT_START_CLASS, "");
			}else{
				mPrefs.putString(editer, NBSDK_PREF_DEFAULT_START_CLASS, intent.toURI());
			}
			mPrefs.endEdit(editer);
		}catch(Exception err){
		}
	}
	
	/**
	 * Saves the drawable resource id as an int preference, overwriting any earlier value.
	 */
	public void setNotificationLargeIconID(int drawableId){
		/** Prefs を書き込み用に更新 */
		SharedPreferences.Editor editer = mPrefs.startEdit();

		mPrefs.putInt(editer, NBSDK_PREF_NOTIFICSTION_LARGE_ICON_ID, drawableId);
		
		/** Prefs更新 */
		mPrefs.endEdit(editer);
	}
	
	/**
	 * Saves the drawable resource id in its own int preference, separate from the large icon.
	 */
	public void setNotificationSmallIconID(int drawableId){
		/** Prefs を書き込み用に更新 */
		SharedPreferences.Editor editer = mPrefs.startEdit();

		mPrefs.putInt(editer, NBSDK_PREF_NOTIFICSTION_SMALL_ICON_ID, drawableId);
		
		/** Prefs更新 */
		mPrefs.endEdit(editer);
	}
	
	public void setNotificationSoundUri(Uri uri){
		// A null Uri is stored as "".
		String strUri = (uri == null) ? "" : uri.toString();

		/** Prefs を書き込み用に更新 */
		SharedPreferences.Editor editer = mPrefs.startEdit();

		mPrefs.putString(editer, NBSDK_PREF_NOTIFICSTION_SOUND_URI, strUri);
		
		/** Prefs更新 */
		mPrefs.endEdit(editer);
	}
	
	/**
	 * A null pattern stores DONTUSE and an empty array throws. For example, {0, 200, 100} is
	 * stored as "0,200,100," with a trailing delimiter.
	 */
	public void setNotificationVibratePattern(long[] pattern){
		String setpatt = "";
		if(pattern == null){
			setpatt = NswBaaSManager.NBSDK_VIBRATE_DONTUSE;
		}else{
			if(pattern.length > 0){
				for(long sptn : pattern){
					setpatt = setpatt + String.valueOf(sptn);
					setpatt = setpatt + NswBaaSManager.NBSDK_VIBRATE_PATTERN_DELIMITER;
				}
			}else{
				throw new IllegalArgumentException(SdkMessage.ILLEGAL_VIB_PATTERN);
			}
		}
		
		/** Prefs を書き込み用に更新 */
		SharedPreferences.Editor editer = mPrefs.startEdit();

		mPrefs.putString(editer, NBSDK_PREF_NOTIFICSTION_VIB_PATTERN, setpatt);

		/** Prefs更新 */
		mPrefs.endEdit(editer);
	}
	
	/**
	 * Writes and sends both flags only when either one differs from its stored value. For example,
	 * stored (true, true) and a call with (true, false) send push_valid 1 and location_valid 0.
	 */
	public void setPermission(boolean push, boolean location){
		/**
		 * パーミッションチェック
		 */
		boolean pushState = mPrefs.getBoolean(NBSDK_PREF_USE_PUSH, true);
		boolean locState = mPrefs.getBoolean(NBSDK_PREF_USE_LOCATION, true);
		
		/** Prefsの内容セット */
		if(pushState != push || locState != location){
			/** Prefs に書き込み */
			SharedPreferences.Editor editer = mPrefs.startEdit();
			mPrefs.putBoolean(editer, NBSDK_PREF_USE_PUSH, push);
			mPrefs.putBoolean(editer, NBSDK_PREF_USE_LOCATION, location);
			mPrefs.endEdit(editer);
			
			/** Prefs のパーミッション処理を サーバーに送信 */
			List<ModelSendUpdPmtReq> list = new ArrayList<ModelSendUpdPmtReq>();
			ModelSendUpdPmtReq req = new ModelSendUpdPmtReq();
			req.push_valid = push?1:0;
			req.location_valid =  location?1:0;
			list.add(req);
			
			mApi.doUpdPmt(list);
		}
		
		// Geofences are removed only when location goes from on to off, using the value read
		// before the write.
		if( !location && locState ){
			removeGeofences();
		}
	}
	
	/**
	 * Nulls become "" before comparing, so null and "" count as equal. If any of the five values
	 * differs, all five are written and sent together.
	 */
	public void setUserDatas(String usr_data1, String usr_data2, String usr_data3, String usr_data4, String usr_data5){

		usr_data1 = (usr_data1 == null) ? "" : usr_data1;
		usr_data2 = (usr_data2 == null) ? "" : usr_data2;
		usr_data3 = (usr_data3 == null) ? "" : usr_data3;
		usr_data4 = (usr_data4 == null) ? "" : usr_data4;
		usr_data5 = (usr_data5 == null) ? "" : usr_data5;

		String str1 = mPrefs.getString(NBSDK_PREF_USER_DATA1, "");
		String str2 = mPrefs.getString(NBSDK_PREF_USER_DATA2, "");
		String str3 = mPrefs.getString(NBSDK_PREF_USER_DATA3, "");
		String str4 = mPrefs.getString(NBSDK_PREF_USER_DATA4, "");
		String str5 = mPrefs.getString(NBSDK_PREF_USER_DATA5, "");
		
		if(!usr_data1.equals(str1) 
				|| !usr_data2.equals(str2) 
				|| !usr_data3.equals(str3) 
				|| !usr_data4.equals(str4) 
				|| !usr_data5.equals(str5)){
			/** Prefs に書き込み */
			SharedPreferences.Editor editer = mPrefs.startEdit();
			mPrefs.putString(editer, NBSDK_PREF_USER_DATA1, usr_data1);
			mPrefs.putString(editer, NBSDK_PREF_USER_DATA2, usr_data2);
			mPrefs.putString(editer, NBSDK_PREF_USER_DATA3, usr_data3);
			mPrefs.putString(editer, NBSDK_PREF_USER_DATA4, usr_data4);
			mPrefs.putString(editer, NBSDK_PREF_USER_DATA5, usr_data5);
			mPrefs.endEdit(editer);
			
			/** Prefs のユーザーデータを サーバーに送信 */
			List<ModelSendUpdUsrReq> list = new ArrayList<ModelSendUpdUsrReq>();
			ModelSendUpdUsrReq req = new ModelSendUpdUsrReq();
			req.usr_data1 = usr_data1;
			req.usr_data2 = usr_data2;
			req.usr_data3 = usr_data3;
			req.usr_data4 = usr_data4;
			req.usr_data5 = usr_data5;
			list.add(req);
			
			mApi.doUpdUsr(list);
		}
	}
	
	/**
	 * Copies at most the first five entries, and missing slots stay null until the five-argument
	 * overload turns them into "". For example, {"a","b"} stores "a","b","","","".
	 */
	public void setUserDatas(String[] userDatas){
		if(userDatas != null){
			String[] str = new String[5];
			int len = (userDatas.length >= 5) ? 5 : userDatas.length;
			for(int i=0; i<len; ++i){
				str[i] = userDatas[i];
			}
			this.setUserDatas(str[0], str[1], str[2], str[3], str[4]);
		}else{
			this.setUserDatas(null, null, null, null, null);
		}
	}
}
