/*
 * After a device boot or an update of this app, registers again the repeating alarm that starts
 * LocationIntentService, unless location use has been turned off in preferences (it is on by
 * default).
 */
package jp.co.pelvedex.baassdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 再起動関連等のBroadCastを受け取るBroadcastReceiver
 * 
 */
public final class RestartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			boolean fire = false;
			// Boot always fires; PACKAGE_REPLACED is broadcast for any app, so it fires only when
			// the data string contains this package name.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				// 再起動
				fire = true;
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
					&& intent.getDataString().contains(context.getPackageName())) {
				// 上書き更新
				fire = true;
			}
			if (fire) {
				// 位置情報イベントの登録
				final NswBaaSManager instance = NswBaaSManager.getInstanse(context);
				PrefsController prefs = instance.getPrefsController();
				boolean useLocation = prefs.getBoolean(NswBaaSManager.NBSDK_PREF_USE_LOCATION, true);
				if (useLocation) {
					// Request code -1 with FLAG_UPDATE_CURRENT gives the same PendingIntent each
					// time, so setting the alarm again replaces the earlier one instead of adding
					// another; it fires at once, then roughly every interval milliseconds.
					PendingIntent pendingIntent = PendingIntent.getService(context, -1,
							new Intent(context, LocationIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
					final AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					long interval = instance.getLocationUpdateInterval();
					alm.setInexactRepeating(
							AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
				}
			}
		}
	}
}
