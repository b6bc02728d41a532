/*
 * Forwards each received push bundle to the service in this package that handles
 * NBSDK_ACTION_PUSH, which PushIntentService checks for. startWakefulService holds a wake lock
 * until that service calls completeWakefulIntent.
 */
package jp.co.pelvedex.baassdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * プッシュメッセージを受信するBroadCastReceiver
 *
 */
public final class PushReceiver extends WakefulBroadcastReceiver {
    public static final String TAG = PushReceiver.class.getSimpleName();

	@Override
    public void onReceive(Context context, Intent intent) {
		// 受信した内容をPushIntentServiceへ渡す。
		Intent service = new Intent(NswBaaSManager.NBSDK_ACTION_PUSH);
		// Limiting the implicit intent to this package keeps the push from reaching another app's
		// service.
		service.setPackage(context.getPackageName());
		service.putExtras(intent.getExtras());
		startWakefulService(context, service);
		setResultCode(Activity.RESULT_OK);
    }
}
