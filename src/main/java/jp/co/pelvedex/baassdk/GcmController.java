/*
 * Obtains a GCM registration token and records it locally before reporting it to the backend
 * through ApiController. needRegister decides from shared preferences whether a registration is
 * due. register runs the blocking GCM call on a new thread. A successful run stores the token, the
 * app version and a seven-day expiry through one preference editor, and any failure is handed to
 * the retry controller.
 */
package jp.co.pelvedex.baassdk;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class GcmController {
    /**
     * ログタグ
     */
    static final String TAG = GcmController.class.getSimpleName();

    static final String NBSDK_PREF_REGISTRATION_ID = "pref_registration_id";
    
	/**
	 * GCMのアプリが変わっていないかを調べる
	 */
	static final String NBSDK_PREF_REGISTTIME_APP_VERSION = "pref_registtime_app_version";
	
	/**
	 * Seven days in milliseconds: 1000 × 3600 × 24 × 7 = 604,800,000, which still fits in int
	 * arithmetic.
	 */
	static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	static final String NBSDK_PREF_SERVER_EXPIRATION_TIME = "pref_server_expiration_time";

    NswBaaSManager mManager = null;
    ApiController mApi = null;
    PrefsController mPrefs = null;

    /**
     * コンストラクタ
     */
    GcmController(NswBaaSManager manager) {
        this.mManager = manager;
        this.mApi = mManager.getApiController();
        this.mPrefs = mManager.getPrefsController();
        this.mGcm = GoogleCloudMessaging.getInstance(manager.getContext());
    }

    /**
     * デバイスにインストールされているこのアプリのバージョン
     */
    final int getAppVersion() {
        // Stays 0 when the package info lookup fails.
        int versionCode = 0;
        String packageName = this.mManager.getContext().getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = this.mManager.getContext().getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    private boolean isRegistrationExpired() {
      // Checks if the information is not stale.
      long expirationTime =
          mPrefs.getLong(NBSDK_PREF_SERVER_EXPIRATION_TIME, -1);

      return System.currentTimeMillis() > expirationTime;
    }
    /**
     * BaaSに、GCM登録情報をUPすべきか判断します。
     * 以下の条件下で、BaaSに自動で登録情報をUPします。
     * 
     * GCMの登録が初回
     * アプリがアップデートにより新しいバージョンになっている
     * 登録の有効期限が切れている
     * 
     * 上記に当てはまらない場合は何もしない
     */
    boolean needRegister() {
    	// GCMのレジストリIDを持っていない
    	boolean result = mPrefs.getString(NBSDK_PREF_REGISTRATION_ID, "").length() == 0;
    	if (result == false) {
    		// 登録時のアプリバージョンをチェック
    		result = mPrefs.getInt(NBSDK_PREF_REGISTTIME_APP_VERSION, Integer.MIN_VALUE) != getAppVersion();
    		if (result == false) {
        		// For example, a token stored at time T under the same app version is kept until T
        		// + 604,800,000 ms, after which this returns true.
        		result = isRegistrationExpired();
    		}
    	}
    	return result;
    }
    
    /** 
     * BaaSにUPする登録IDが、ローカルに持っている登録IDと異なるか
     */
    private boolean needAddPush(String token) {
        String register_id = mPrefs.getString(NBSDK_PREF_REGISTRATION_ID, "");
        // 登録IDが変わった場合のみ、BaaSに登録IDを通知する
        return !token.equals(register_id);
    }
    /**
     * BaaSにGCMの登録情報をUPします。
     * （BaaSでは登録されたGCMの登録IDを元にしてGCMにプッシュメッセージを飛ばします）
     * ネットワークにつながらないなどの不測の事態が発生した場合、アプリ内にこのエラー情報を保持します。
     * リトライ処理でこの情報を使ってBaaSにGCMの登録情報をUPするようにします。
     *
     */
	private Runnable mRegistRunnable = new Runnable() {
		public void run() {
			try {
                // GCMのサーバから登録IDを取得
                  String projectNo = mPrefs.getString(NswBaaSManager.NBSDK_PREF_PROJECT_NO, "");
                  // With no project number stored, nothing is requested and no retry is queued.
                  if (projectNo != null && !TextUtils.isEmpty(projectNo)) {
                      // GoogleCloudMessaging.register blocks on the network, which is why this
                      // runs on the thread started by register().
                      String token = mGcm.register(projectNo);
                      if (token != null && token != "") {
                          // BaaSに登録IDを通知する
                	          // 登録に行く前に未登録IDクリア
                              SharedPreferences.Editor edit = mPrefs.startEdit();
                              // The cleared flag, token, version and expiry share one editor,
                              // opened by startEdit and finished by endEdit before the API call.
                              mPrefs.putString(edit, NswBaaSManager.NBSDK_PREF_REGISTRATION_ID_SENDED, "");
                	  
                              List<ModelSendAddPushReq> reqs = new ArrayList<ModelSendAddPushReq>();
                              ModelSendAddPushReq req = new ModelSendAddPushReq();
                              // 登録IDをセットする
                              req.token = token;
                              reqs.add(req);
                              // 同じ登録IDをプレファレンスに保存する
                              mPrefs.putString(edit, NBSDK_PREF_REGISTRATION_ID, token);
                              int apv = getAppVersion();
                              mPrefs.putInt(edit, NBSDK_PREF_REGISTTIME_APP_VERSION, apv);
                              final long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
                              mPrefs.putLong(edit, NBSDK_PREF_SERVER_EXPIRATION_TIME, expirationTime);
                              mPrefs.endEdit(edit);
                              // sent after the cleared flag is stored, so the reply's "sent" flag is not overwritten
                              mApi.doAddPush(reqs);
                      } else {
                          // A null token is queued for retry in the same way as a failed call.
                          mManager.getRetryController().addGcmRegistRetry();
                      }
                  }
			}
	        catch (IOException e) {
	            if (NswBaaSManager.getIsDebug()) {
	                Log.i(TAG, SdkMessage.GCM_SERVER_ERROR + e.getMessage());
	            }
	            // エラーが発生した場合、アプリ内にこのエラー情報を保持する。
	            // リトライ処理でこのエラー情報を使って再度処理を行う。
	            mManager.getRetryController().addGcmRegistRetry();
	        } 
	        catch (Exception e) {
	            // Any other exception, including one from the API call, is also queued for retry
	            // and does not propagate off the worker thread.
	            mManager.getRetryController().addGcmRegistRetry();
	        }
		}
	};

	GoogleCloudMessaging mGcm;

	void register() {
		// Each call starts a separate thread, so the caller returns before registration finishes.
		new Thread(mRegistRunnable).start();
	}
}
