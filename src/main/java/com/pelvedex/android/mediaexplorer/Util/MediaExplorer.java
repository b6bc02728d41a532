/*
 * Application class that prepares app-wide state at process start and holds static helpers shared
 * across screens. onCreate starts the SmartBeat session, sets the Logger level to errors only,
 * resets the coloration and screen-orientation preferences to "0" when they hold unsupported
 * values, and on Android O and later registers the notification channel whose id
 * getNotificationChannelId also hands to other callers. A pending flag lets markMediaMounted
 * request a storage-mounted toast that showMountedToast shows once later. PERMISSIONS lists what
 * PermissionChecker expects the manifest to declare.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.cmDougaActivity;
import com.smrtbeat.SmartBeat;

import galredex.cmDougaBanner;

public class MediaExplorer extends Application {
    /**
     * Set by markMediaMounted and cleared after the toast is shown, so each mount produces at most
     * one toast.
     */
    private boolean mediaMountedPending = false;

    // 広告種別
    public enum AdType {
        /** 広告なし */
        Non,
        Banner,
        /** Google Admob */
        AdMob,
        /** amebaマーケティング */
        Ameba,
        /** i-mobile */
        IMobile,
        /** nend */
        Nend
    }

    // 表示広告
    public static final AdType AD_TYPE = AdType.AdMob;

    // 広告バナーを表示
    public static void showBanner(Activity activity) {
        // AD_TYPE is AdMob, so this block is skipped; it runs only when AD_TYPE is Banner, and
        // then the activity layout must contain layout_ntt_space.
        if (AD_TYPE.equals(AdType.Banner)) {
            LinearLayout layout = activity.findViewById(R.id.layout_ntt_space);
            cmDougaBanner banner = new cmDougaBanner(activity);
            banner.setId(1);
            // The banner is 50 dp tall, converted to pixels for the activity's display density.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MediaExplorerUtils.dpToPixels(activity, 50));
            banner.setLayoutParams(params);
            layout.addView(banner, params);

            cmDougaActivity.a(activity, "YOUR_CMDOUGA_ID", 1);
        }
    }

    public static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SET_WALLPAPER,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "com.android.launcher.permission.INSTALL_SHORTCUT"
    };

    /**
     * 通知チャネルIDを返す
     *
     * @param context コンテキスト
     */
    public static String getNotificationChannelId(Context context) {
        // Derived from the package, so every caller gets the same id; for example
        // "com.pelvedex.android.mediaexplorer.Notification_All".
        String channelId = context.getPackageName() + ".Notification_All";
        return channelId;
    }

    /**
     * 通知チャンネル作成
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on earlier versions nothing is created and
        // notifications need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャンネル作成
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            String channelId = getNotificationChannelId(this);
            // channelIdはパッケージネームと同じ.Notification_All
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // 操作ログ取得用 SDKをオンにする(API Level:9以降)
    private void initSmartBeat() {
        // SmartBeat starts only on API 9 and later, and automatic screen capture is turned off
        // right after the session starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY");
            SmartBeat.disableAutoScreenCapture();
        }
    }

    /**
     * Show a toast indicating the external storage is now mounted.
     */
    public void showMountedToast() {
        if (mediaMountedPending) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.media_mounted), Toast.LENGTH_SHORT).show();
            mediaMountedPending = false;
        }
    }

    /**
     * Mark the external media as mounted, but defers the toast to later.
     */
    public void markMediaMounted() {
        mediaMountedPending = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 操作ログ取得 SDKの起動
        initSmartBeat();

        // 広告
        c.a.a.a_2.a(this, null, true);

        // ログレベルを設定
        Logger.setLevel(Log.ERROR);
        // 着せかえが無効
        if (!MediaExplorerUtils.isDefaultColoration(MediaExplorer.this.getApplicationContext())) {
            // 着せかえを0に変更
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("key_preference_coloration", String.valueOf(0));
            // commit writes synchronously, so later reads in this onCreate and in activities
            // already see the reset value.
            editor.commit();
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String screenOrientation = prefs.getString("key_preference_screenorientaion",
                "0");
        // Only "0" and "1" are kept; any other stored value, for example "2", is rewritten to "0".
        if (!(screenOrientation.equals("0") || screenOrientation.equals("1"))) {
            // 画面の向きを0に変更
            final SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            final SharedPreferences.Editor editor = prefs2.edit();
            editor.putString("key_preference_screenorientaion", String
                    .valueOf(0));
            editor.commit();
        }
        // 通知チャンネル作成
        createNotificationChannel();
    }

}
