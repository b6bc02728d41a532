/*
 * Keeps pending retry work and replays it on a 60-second timer: three flags (server list, landmark
 * list, GCM registration) and a FIFO of failed API requests stored as JSON. Between startRetry and
 * stopRetry that state lives in these fields, and RetryTask reads it. At other times the add
 * methods write straight to SharedPreferences flags and the RetryInfoDao table. startRetry moves
 * stored state into memory, and stopRetry writes it back and resets the fields. Every change locks
 * on the singleton, so getInstanse must run before any other method.
 */
package jp.co.pelvedex.baassdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.Queue;

class RetryController {
	private static final String TAG = RetryController.class.getSimpleName();

	// SharedPreferences Key
	private static final String NBSDK_PREF_RETRY_SERVER_LIST = "pref_retry_server_list";
	private static final String NBSDK_PREF_RETRY_LANDMARK_LIST = "pref_retry_landmark_list";
	private static final String NBSDK_PREF_RETRY_GCM_REGIST = "pref_retry_gcm_regist";
	private static final String NBSDK_PREF_RETRY_API = "pref_retry_api";

	/**
	 * Timer period in milliseconds: 60000 ms is one RetryTask run per minute, with the first run
	 * at once.
	 */
	private static final int NBSDK_RETRY_TIMER_INTERVAL = 60000;

	/**
	 * Singleton that is also the lock for all retry state, including the lock RetryTask takes.
	 */
	static RetryController mInstanse;
	NswBaaSManager mManager = null;
	Gson mGson = null;
	private PrefsController mPrefs = null;
	ApiController mApi = null;
	LandmarkController mLand = null;
	/**
	 * The four flags below are in-memory pending markers while active; saveAllRetryData stores
	 * them under the matching preference keys.
	 */
	boolean mIsRetryApi = false;
	boolean mIsRetryServerList = false;
	boolean mIsRetryLandmarkList = false;
	boolean mIsRetryGcmRegist = false;
	/**
	 * Pending API requests in arrival order; they are stored in the table only by
	 * saveAllRetryData.
	 */
	Queue<ModelRetryInfo> mRetryApiList = null;
	private RetryInfoDao mRetryDao = null;
	/**
	 * Chooses memory or storage in every add/remove method; RetryTask checks it between steps so a
	 * stop ends a run early.
	 */
	boolean mIsActive = false;
	private java.util.Timer mTimer = null;
	
	private RetryController(NswBaaSManager manager) {
		mManager = manager;
		mPrefs = mManager.getPrefsController();
		mApi = mManager.getApiController();
		mLand = mManager.getLandmarkController();
		mRetryDao = new RetryInfoDao(manager.getContext());
		mGson = new Gson();
		mRetryApiList = new LinkedList<ModelRetryInfo>();
	}
	
	/**
	 * Lazy singleton with no lock of its own; the manager argument is used only by the call that
	 * creates the instance.
	 */
	static RetryController getInstanse(NswBaaSManager manager) {
		if (mInstanse == null)
			mInstanse = new RetryController(manager);
		return mInstanse;
	}

	
	// Load / Store
	private void loadAllRetryData() {
		// Missing keys read as false, so a first start has nothing pending.
		mIsRetryServerList = mPrefs.getBoolean(NBSDK_PREF_RETRY_SERVER_LIST, false);
		mIsRetryLandmarkList = mPrefs.getBoolean(NBSDK_PREF_RETRY_LANDMARK_LIST, false);
		mIsRetryGcmRegist = mPrefs.getBoolean(NBSDK_PREF_RETRY_GCM_REGIST, false);
		mIsRetryApi = mPrefs.getBoolean(NBSDK_PREF_RETRY_API, false);
		// The table is read only when the API flag was stored. It is then emptied so the rows are
		// not doubled when saveAllRetryData inserts the queue again. selectAll loads only rows
		// whose SUSPEND is 0, but deleteAll removes every row.
		if (mIsRetryApi) {
			mRetryApiList = mRetryDao.selectAll();
			mRetryDao.deleteAll();
		}
	}
	
	/**
	 * All four flags are written through one editor, then the queue becomes table rows.
	 */
	private void saveAllRetryData() {
		SharedPreferences.Editor editor = mPrefs.startEdit();
		mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_SERVER_LIST, mIsRetryServerList);
		mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_LANDMARK_LIST, mIsRetryLandmarkList);
		mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_GCM_REGIST, mIsRetryGcmRegist);
		mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_API, mIsRetryApi);
		mPrefs.endEdit(editor);
		// The queue is written only while mIsRetryApi is set; RetryTask clears the flag when a
		// poll finds the queue empty.
		if (mIsRetryApi) {
			for (ModelRetryInfo retry_info : mRetryApiList) {
				mRetryDao.insert(retry_info);
			}
		}
		// Memory is reset so the stored copy is the only one, and the next startRetry rebuilds
		// state from it alone.
		mIsRetryServerList = false;
		mIsRetryLandmarkList = false;
		mIsRetryGcmRegist = false;
		mIsRetryApi = false;
		mRetryApiList.clear();
	}

	// Start / Stop
	void startRetry() {
		// Repeat calls while active return at once; any exception is swallowed and leaves the
		// controller in whatever state it reached.
		try {
			synchronized (mInstanse) {
				if (mIsActive)
					return;
				mIsActive = true;
				loadAllRetryData();
				mTimer = new java.util.Timer();
				// A new Timer is built on each start because a cancelled java.util.Timer cannot
				// schedule again.
				mTimer.scheduleAtFixedRate(new RetryTask(this), 0, NBSDK_RETRY_TIMER_INTERVAL);
			}
		} catch (Exception e) {
		}
	}
	
	void stopRetry() {
		try {
			synchronized (mInstanse) {
				if (!mIsActive)
					return;
				mIsActive = false;
				// Cancelling first stops new runs; a run already under way sees mIsActive false at
				// its next check.
				mTimer.cancel();
				saveAllRetryData();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Active: set the memory flag. Inactive: store the flag at once so the next startRetry picks
	 * it up. The two methods below follow the same pattern.
	 */
	void addServerListRetry() {
		synchronized (mInstanse) {
			if (mIsActive) {
				mIsRetryServerList = true;
			} else {
				SharedPreferences.Editor editor = mPrefs.startEdit();
				mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_SERVER_LIST, true);
				mPrefs.endEdit(editor);
			}
		}
	}

	void addLandmarkListRetry() {
		synchronized (mInstanse) {
			if (mIsActive) {
				mIsRetryLandmarkList = true;
			} else {
				SharedPreferences.Editor editor = mPrefs.startEdit();
				mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_LANDMARK_LIST, true);
				mPrefs.endEdit(editor);
			}
		}
	}

	void addGcmRegistRetry() {
		synchronized (mInstanse) {
			if (mIsActive) {
				mIsRetryGcmRegist = true;
			} else {
				SharedPreferences.Editor editor = mPrefs.startEdit();
				mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_GCM_REGIST, true);
				mPrefs.endEdit(editor);
			}
		}
	}

	/**
	 * The request is serialized as the model class that matches command_id. REQLMMSG is never
	 * queued. An unknown command leaves request_json null, so nothing is stored. Any exception,
	 * such as a null command_id, is swallowed.
	 */
	void addApiRetry(ModelSendBase api_info) {
		try {
			String command = api_info.command_id;
			String request_json = null;
			if (command.equals(ApiController.NBSDK_CMD_ADDAPP)) {
				request_json = mGson.toJson(api_info, ModelSendAddApp.class);
			} else if (command.equals(ApiController.NBSDK_CMD_ADDPUSH)) {
				request_json = mGson.toJson(api_info, ModelSendAddPush.class);
			} else if (command.equals(ApiController.NBSDK_CMD_UPDPMT)) {
				request_json = mGson.toJson(api_info, ModelSendUpdPmt.class);
			} else if (command.equals(ApiController.NBSDK_CMD_UPDUSR)) {
				request_json = mGson.toJson(api_info, ModelSendUpdUsr.class);
			} else if (command.equals(ApiController.NBSDK_CMD_NTFLOG)) {
				request_json = mGson.toJson(api_info, ModelSendNtfLog.class);
			} else if (command.equals(ApiController.NBSDK_CMD_REQLMMSG)) {
				// 対象外
				return;
			}
			if (request_json != null && !TextUtils.isEmpty(request_json)) {
				synchronized (mInstanse) {
					// A duplicate is the same command with identical JSON. For example, a second
					// ADDPUSH with the same fields is dropped, whether the first is in memory or
					// in the table.
					if (mIsActive) {
						boolean put = false;
						for (ModelRetryInfo info : mRetryApiList) {
							if (info.command_id.equals(command)
									&& info.request_json.equals(request_json)) {
								put = true;
								break;
							}
						}
						if (!put) {
							ModelRetryInfo retry_info = new ModelRetryInfo();
							retry_info.command_id = command;
							retry_info.request_json = request_json;
							retry_info.count = 0;
							// New entries start with SUSPEND 0, which is the only value selectAll
							// loads.
							retry_info.suspend = 0;
							mRetryApiList.offer(retry_info);
							mIsRetryApi = true;
						}
					} else {
						ModelRetryInfo retry_info = new ModelRetryInfo();
						retry_info.command_id = command;
						retry_info.request_json = request_json;
						retry_info.count = 0;
						retry_info.suspend = 0;
						if (!mRetryDao.exist(retry_info)) {
							mRetryDao.insert(retry_info);
							SharedPreferences.Editor editor = mPrefs.startEdit();
							mPrefs.putBoolean(editor, NBSDK_PREF_RETRY_API, true);
							mPrefs.endEdit(editor);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only UPDPMT and UPDUSR entries are removed. Every pending entry with that command goes,
	 * whatever its JSON; other commands stay queued.
	 */
	void removeApiRetry(ModelSendBase api_info) {
		try {
			String command = api_info.command_id;
			if (command.equals(ApiController.NBSDK_CMD_UPDPMT) || command.equals(ApiController.NBSDK_CMD_UPDUSR)) {
				// このコマンドはキューからの削除も行う
				synchronized (mInstanse) {
					if (mIsActive) {
						// Removing through the iterator avoids ConcurrentModificationException on
						// the LinkedList.
						java.util.Iterator<ModelRetryInfo> it2 = mRetryApiList.iterator();
						while (it2.hasNext()) {
							ModelRetryInfo api = it2.next();
							if (api.command_id.equals(command))
								it2.remove();
						}
					} else {
						mRetryDao.deleteCommandID(command);
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
