/*
 * Builds and posts one status bar notification. The caller supplies its title and text, and its
 * icons, sound and vibration come from stored preferences. The caller's intent becomes the tap
 * action with the notification id attached. On API 26 and later a dedicated channel is made when a
 * sound or vibration is set. Any exception, including a bad vibration string, is swallowed and
 * nothing is posted.
 */
package jp.co.pelvedex.baassdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;

/*******************************************
 * Notification Controller
 *******************************************/

class NotificationController {
	private static final String TAG = NotificationController.class.getSimpleName();

	/* setting of status bar notification value */
	static final String NBSDK_EXTRA_NOTIFICATION_ID = "NB_NOTIFY_ID";
	static final String NBSDK_PREF_NOTIFICATION_ID = "pref_notification_id";
	static final int NBSDK_NOTIFICATION_ID_DEFAULT_START_VALUE = 10000000;


	/**
	 * sends status bar notification with some parameters 
	 * 
	 * @param context
	 * @param nbmgr
	 * @param intent
	 * @param title
	 * @param message
	 * @param id notification id
	 */
	static void sendNotification(Context context, NswBaaSManager nbmgr, Intent intent,
								 String title, String message, int id){
		Bitmap largeIconBitmap;

		try{
            //notification id is received by argument.

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			PrefsController prefsController = nbmgr.getPrefsController();

			// The id goes into the intent before it is wrapped, so NotifyActivity can cancel this
			// notification. Using id as the request code keeps PendingIntents for different ids
			// apart, and FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
			intent.putExtra(NBSDK_EXTRA_NOTIFICATION_ID, id);

			//setting PendingIntent linked to logo icon in status bar.
			PendingIntent pendingIntent =
                PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			//setting notificationBuilder.
			NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, MediaExplorer.getNotificationChannelId(context)).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

			// A stored id of 0 or less, including the default when none is set, falls back to the
			// system default app icon.
			int iconId = prefsController.getInt(NswBaaSManager.NBSDK_PREF_NOTIFICSTION_SMALL_ICON_ID, 0);
			if(iconId > 0){
				notificationBuilder.setSmallIcon(iconId);
			}else{
				notificationBuilder.setSmallIcon(android.R.drawable.sym_def_app_icon);
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				iconId = prefsController.getInt(NswBaaSManager.NBSDK_PREF_NOTIFICSTION_LARGE_ICON_ID, 0);
				if(iconId > 0){
					// If decoding returns null, the notification simply has no large icon.
					largeIconBitmap = BitmapFactory.decodeResource(nbmgr.getContext().getResources(), iconId);
					if(largeIconBitmap != null){
                        notificationBuilder.setLargeIcon(largeIconBitmap);
					}
				}
			}

			String uri = prefsController.getString(NswBaaSManager.NBSDK_PREF_NOTIFICSTION_SOUND_URI, "");
			if(uri != null && !TextUtils.isEmpty(uri)){
                notificationBuilder.setSound(Uri.parse(uri));
			}
			
			String pattern = prefsController.getString(NswBaaSManager.NBSDK_PREF_NOTIFICSTION_VIB_PATTERN, NswBaaSManager.NBSDK_VIBRATE_DONTUSE);
			long[] p = null;
			if(!pattern.equals("") && !pattern.equals(NswBaaSManager.NBSDK_VIBRATE_DONTUSE)){
                // Each piece between delimiters must parse as a long, so three pieces give a
                // three-element pattern; a non-numeric piece throws, the exception is caught
                // below, and nothing is posted.
                String[] tp = pattern.split(NswBaaSManager.NBSDK_VIBRATE_PATTERN_DELIMITER);
                p = new long[tp.length];
                for(int i=0; i < p.length; i++){
                    p[i] = Long.parseLong(tp[i]);
                }
                notificationBuilder.setVibrate(p);
			}
			// From API 26 the channel, not the builder, decides sound and vibration, so a set sound
			// or pattern posts on a channel of its own that carries them.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (!TextUtils.isEmpty(uri) || p != null)){
				// The channel id is the base id plus the hash of the sound and pattern, so each
				// distinct combination gets its own channel, since a channel's sound and vibration
				// cannot be changed once it is created.
				NotificationChannel channel = new NotificationChannel(MediaExplorer.getNotificationChannelId(context) + "." + (uri + pattern).hashCode(),
						context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
				// An empty uri gives a silent channel that only vibrates.
				channel.setSound(TextUtils.isEmpty(uri) ? null : Uri.parse(uri), Notification.AUDIO_ATTRIBUTES_DEFAULT);
				channel.setVibrationPattern(p);
				notificationManager.createNotificationChannel(channel);
				notificationBuilder.setChannelId(channel.getId());
			}
			notificationBuilder.setContentIntent(pendingIntent);
			// Posting again with the same id replaces the earlier notification.
			notificationManager.notify(id, notificationBuilder.build());					
		}catch(Exception e){
		}						
	}
}
