/*
 * Drives the home-screen audio widget. It builds a RemoteViews from layout_audio_widget, themes it
 * from the coloration preference, and fills in the current title and artist or a status message.
 * It then binds the buttons to pending intents and pushes the views to the widgets. The system
 * path runs onUpdate to updateWidgets, which reads the saved now-playing id and queries MediaStore
 * itself. The playback path runs onPlaybackStateChanged to refreshWidgetViews, which prefers the
 * service's own title. Theme changes arrive as a local setting_color_processing broadcast.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvedex.android.mediaexplorer.Util.Logger;

public class AudioAppWidgetProvider extends AppWidgetProvider {
    /**
     * Lazily created by getInstance and shared by every caller of that method.
     */
    private static AudioAppWidgetProvider instance;
    /**
     * Names this provider by fixed package and class strings. It is used to find installed widget
     * ids and to update every widget at once when no ids are given.
     */
    public static final ComponentName widgetComponent = new ComponentName("com.pelvedex.android.mediaexplorer", "com.pelvedex.android.mediaexplorer.AudioAppWidgetProvider");

    /**
     * Picks the play-button drawable for the coloration preference, which is stored as a string
     * and parsed to int. Values 0, 1 and 5 each have a play and a stop image, chosen by playing.
     * Any other value gets play_selector_1repeat either way. A non-numeric string makes
     * Integer.valueOf throw NumberFormatException.
     */
    private int getButtonResource(Context context, boolean playing) {
        // 色分け 0(標準) 1(黒) 5(パステル)
        int styleColor = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration", "0"));

        switch (styleColor) {
            case 0: {
                if (playing) {
                    return R.drawable.btn_widget_play;
                } else {
                    return R.drawable.btn_widget_stop;
                }

            }
            case 1: {
                if (playing) {
                    return R.drawable.black_btn_widget_play;
                } else {
                    return R.drawable.black_btn_widget_stop;
                }
            }
            case 5: {
                if (playing) {
                    return R.drawable.pastel_btn_widget_play;
                } else {
                    return R.drawable.pastel_btn_widget_stop;
                }
            }
            default:
            {
                return R.drawable.play_selector_1repeat;
            }
        }

    }

    public static synchronized AudioAppWidgetProvider getInstance() {
        if (instance == null) {
            instance = new AudioAppWidgetProvider();
        }
        return instance;
    }

    /**
     * Returns a message to show instead of the track, or null when the track can be shown. Shared
     * or unmounted storage gives the busy text and removed storage gives the missing text, even
     * when a song name is present. Only with storage in another state does a null song name give
     * the empty-playlist text.
     */
    private CharSequence getSdcardStatusText(Resources resources, CharSequence songName) {
        CharSequence statusText;
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_SHARED) || storageState.equals(Environment.MEDIA_UNMOUNTED)) {
            statusText = resources.getText(R.string.sdcard_busy_title);
        } else if (storageState.equals(Environment.MEDIA_REMOVED)) {
            statusText = resources.getText(R.string.sdcard_missing_title);
        } else if (songName == null) {
            statusText = resources.getText(R.string.emptyplaylist);
        } else {
            statusText = null;
        }
        return statusText;
    }

    /**
     * Builds the widget from preferences alone, without asking the playback service. With
     * enableSdcardListening false it shows the default message. With it true and a saved
     * now-playing id, it looks the track up in MediaStore and shows title and artist with control
     * buttons, or the default message if no row is found. With no saved id (-1) it keeps the
     * layout's own text and binds only the open-app intents. Every path ends by pushing to
     * widgetIds.
     */
    private void updateWidgets(Context context, int[] widgetIds, boolean enableSdcardListening) {
        Resources res = context.getResources();
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.layout_audio_widget);
        // Applied first, because applyColorTheme resets the play button image that the branches
        // below set.
        applyColorTheme(context, widgetViews);
        int currentPlayingId = MediaExplorerSetting.getPrefInt(context, "key_audio_nowplaying_id", -1);
        if (enableSdcardListening) {
            if (currentPlayingId != -1) {
                String titleName;
                String artistName;
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentPlayingId);
                Cursor cursor = null;
                try {
                    // A failed query is swallowed and leaves cursor null, which sends control to
                    // the error branch below.
                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                } catch (Exception e) {
                }
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    int titleIndex = cursor.getColumnIndexOrThrow("title");
                    int artistIndex = cursor.getColumnIndexOrThrow("artist");
                    // With the Shift-JIS preference on, the raw column bytes are decoded through
                    // decodeShiftJis instead of read as the strings the provider returns.
                    if (!MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false)) {
                        titleName = cursor.getString(titleIndex);
                        artistName = cursor.getString(artistIndex);
                    } else {
                        titleName = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(titleIndex));
                        artistName = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(artistIndex));
                    }
                    MediaExplorerUtils.closeCursor(cursor);
                    widgetViews.setViewVisibility(R.id.text_errormsg, View.GONE);
                    widgetViews.setViewVisibility(R.id.text_artistname, View.VISIBLE);
                    widgetViews.setViewVisibility(R.id.text_title, View.VISIBLE);
                    widgetViews.setTextViewText(R.id.text_title, titleName);
                    widgetViews.setTextViewText(R.id.text_artistname, artistName);
                    // Uses getButtonResource(context, true) whatever the real playback state,
                    // since this method never asks the service.
                    widgetViews.setImageViewResource(R.id.btn_play_pause, getButtonResource(context, true));

                    bindControlIntents(context, widgetViews);
                } else {
                    showErrorState(res, widgetViews);
                    MediaExplorerUtils.closeCursor(cursor);
                    bindOpenActivityIntents(context, widgetViews);
                }
            } else {
                bindOpenActivityIntents(context, widgetViews);
            }
        } else {
            showErrorState(res, widgetViews);
            bindOpenActivityIntents(context, widgetViews);
        }
        pushWidgetViews(context, widgetIds, widgetViews);
    }

    /**
     * Hides title and artist and shows the default widget message. The play button gets
     * btn_widget_play regardless of the coloration preference.
     */
    private void showErrorState(Resources res, RemoteViews widgetViews) {
        widgetViews.setViewVisibility(R.id.text_artistname, View.GONE);
        widgetViews.setViewVisibility(R.id.text_title, View.GONE);
        widgetViews.setViewVisibility(R.id.text_errormsg, View.VISIBLE);
        widgetViews.setTextViewText(R.id.text_errormsg, res.getText(R.string.widget_defalut_msg));
        widgetViews.setImageViewResource(R.id.btn_play_pause, R.drawable.btn_widget_play);
    }

    /**
     * True when at least one widget of widgetComponent is placed. onPlaybackStateChanged uses it
     * to skip redrawing when none is.
     */
    private boolean hasWidgetsInstalled(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(widgetComponent).length > 0;
    }

    /**
     * Wires the widget for control. Tapping the info area opens AudioPlayActivity if
     * PlaybackService is running; otherwise it opens MediaTabActivity in a new task with isWidget
     * set. The three buttons send play-pause, next and previous command intents directly to
     * PlaybackService, each marked MediaButton.
     */
    private void bindControlIntents(Context context, RemoteViews widgetViews) {
        Intent startIntent = null;
        if (isServiceRunning(context, PlaybackService.class)) {
            startIntent = new Intent(context, AudioPlayActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            startIntent = new Intent(context, MediaTabActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("isWidget", true);
        }
        widgetViews.setOnClickPendingIntent(R.id.linearlayout_playinfo, PendingIntent.getActivity(context, 0, startIntent, 0));

        ComponentName serviceName = new ComponentName(context, PlaybackService.class);
        Intent intent = new Intent("music.command.playpause");
        intent.setComponent(serviceName);
        intent.putExtra("MediaButton", true);
        // All these PendingIntents share request code 0. The three service intents still stay
        // distinct because PendingIntent matching compares actions, and each action differs.
        widgetViews.setOnClickPendingIntent(R.id.btn_play_pause, PendingIntent.getService(context, 0, intent, 0));

        intent = new Intent("music.command.next");
        intent.setComponent(serviceName);
        intent.putExtra("MediaButton", true);
        widgetViews.setOnClickPendingIntent(R.id.btn_next, PendingIntent.getService(context, 0, intent, 0));

        intent = new Intent("music.command.previous");
        intent.setComponent(serviceName);
        intent.putExtra("MediaButton", true);
        widgetViews.setOnClickPendingIntent(R.id.btn_prev, PendingIntent.getService(context, 0, intent, 0));
    }

    /**
     * Used when there is nothing to control. The info area and all three buttons share one
     * PendingIntent that opens MediaTabActivity with isWidget set.
     */
    private void bindOpenActivityIntents(Context context, RemoteViews widgetViews) {
        Intent startIntent = new Intent(context, MediaTabActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra("isWidget", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, 0);
        widgetViews.setOnClickPendingIntent(R.id.linearlayout_playinfo, pendingIntent);
        widgetViews.setOnClickPendingIntent(R.id.btn_play_pause, pendingIntent);
        widgetViews.setOnClickPendingIntent(R.id.btn_next, pendingIntent);
        widgetViews.setOnClickPendingIntent(R.id.btn_prev, pendingIntent);
    }

    /**
     * ウィジェットデザイン色設定
     */
    public void applyColorTheme(Context context, RemoteViews widgetViews) {
        // Coloration 0, 1 or 5 sets the background, control background, three button images and
        // logo. btn_play_pause is set to the themed stop image, so callers must set the real play
        // image afterwards. Any other value changes nothing.
        int styleColor = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration", "0"));
        int logoResId = 0;
        Logger.d("changeLayoutColor", "call to Method");
        switch (styleColor) {
            case 0: {
                widgetViews.setImageViewResource(R.id.widget_back_image, R.drawable.widget_back);
                widgetViews.setImageViewResource(R.id.widget_control_back, R.drawable.widget_controlback);
                widgetViews.setImageViewResource(R.id.btn_play_pause, R.drawable.btn_widget_stop);
                widgetViews.setImageViewResource(R.id.btn_prev, R.drawable.btn_widget_prav);
                widgetViews.setImageViewResource(R.id.btn_next, R.drawable.btn_widget_next);
                logoResId = R.drawable.widget_nswlogo;

                break;
            }
            case 1: {
                widgetViews.setImageViewResource(R.id.widget_back_image, R.drawable.black_widget_back);
                widgetViews.setImageViewResource(R.id.widget_control_back, R.drawable.black_widget_controlback);
                widgetViews.setImageViewResource(R.id.btn_play_pause, R.drawable.black_btn_widget_stop);
                widgetViews.setImageViewResource(R.id.btn_prev, R.drawable.black_btn_widget_prav);
                widgetViews.setImageViewResource(R.id.btn_next, R.drawable.black_btn_widget_next);
                logoResId = R.drawable.black_widget_nswlogo;
                break;
            }
            case 5: {
                widgetViews.setImageViewResource(R.id.widget_back_image, R.drawable.pastel_widget_back);
                widgetViews.setImageViewResource(R.id.widget_control_back, R.drawable.pastel_widget_controlback);
                widgetViews.setImageViewResource(R.id.btn_play_pause, R.drawable.pastel_btn_widget_stop);
                widgetViews.setImageViewResource(R.id.btn_prev, R.drawable.pastel_btn_widget_prav);
                widgetViews.setImageViewResource(R.id.btn_next, R.drawable.pastel_btn_widget_next);
                logoResId = R.drawable.pastel_widget_nswlogo;
                break;
            }
        }

        // logoResId stays 0 only when no case matched, so the early return leaves the layout's
        // default images.
        if (logoResId == 0) {
            return;
        }
        widgetViews.setImageViewResource(R.id.nswplayer_logo, logoResId);
    }

    /**
     * With explicit ids, each widget gets the same views; an empty array updates nothing. With
     * null, the update goes to every widget of widgetComponent.
     */
    void pushWidgetViews(Context context, int[] widgetIds, RemoteViews widgetViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (widgetIds != null) {
            for (int id : widgetIds)
                appWidgetManager.updateAppWidget(id, widgetViews);
        } else {
            appWidgetManager.updateAppWidget(widgetComponent, widgetViews);
        }
    }

    /**
     * Redraws for states 0, 1 and 2, ignores other values, and skips all work when no widget is
     * placed. Passing null ids is harmless because refreshWidgetViews looks the ids up itself.
     */
    void onPlaybackStateChanged(PlaybackService context, int state) {
        if (hasWidgetsInstalled(context)) {
            switch (state) {
                case 1:
                case 2:
                case 0:
                    refreshWidgetViews(context, null);
                    break;
            }
        }
    }

    /**
     * Builds the widget from the live PlaybackService. It uses the service's title and artist when
     * the title is non-empty. Otherwise it reads the track saved under key_audio_nowplaying_id
     * from MediaStore, or hands off to updateWidgets with the default message when no id is saved.
     */
    void refreshWidgetViews(PlaybackService playbackService, int[] widgetIds) {
        String trackName = null;
        String artistName = null;
        Resources res = playbackService.getResources();
        RemoteViews widgetViews = new RemoteViews(playbackService.getPackageName(), R.layout.layout_audio_widget);
        Context context = playbackService.getApplicationContext();
        ComponentName providerComponent = new ComponentName(context, AudioAppWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The widgetIds argument is always replaced by the ids installed for this provider, so
        // whatever the caller passes is ignored.
        widgetIds = appWidgetManager.getAppWidgetIds(providerComponent);
        CharSequence errorMsgText = null;

        if (playbackService.getTrackTitle().length() > 0) {
            trackName = playbackService.getTrackTitle();
            artistName = playbackService.getArtistName();
        } else {

            int currentPlayingTrack = MediaExplorerSetting.getPrefInt(context, "key_audio_nowplaying_id", -1);
            if (currentPlayingTrack < 0) {
                updateWidgets(context, widgetIds, false);
                return;
            }
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentPlayingTrack);
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    // A missing row, a null cursor or an IllegalArgumentException from
                    // getColumnIndexOrThrow all leave trackName null, which becomes the
                    // empty-playlist message below. The finally block closes the cursor on every
                    // path through the try.
                    if (cursor.moveToFirst() && cursor.getCount() > 0) {
                        int titleIndex = cursor.getColumnIndexOrThrow("title");
                        int artistIndex = cursor.getColumnIndexOrThrow("artist");

                        if (!MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false)) {
                            trackName = cursor.getString(titleIndex);
                            artistName = cursor.getString(artistIndex);
                        } else {
                            trackName = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(titleIndex));
                            artistName = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(artistIndex));
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    MediaExplorerUtils.closeCursor(cursor);
                }
            }
        }
        errorMsgText = getSdcardStatusText(res, trackName);

        // Title and artist show only when the status text is null, so a storage problem wins even
        // over a title the service reports.
        if (errorMsgText != null) {
            widgetViews.setViewVisibility(R.id.text_artistname, View.GONE);
            widgetViews.setViewVisibility(R.id.text_title, View.GONE);
            widgetViews.setViewVisibility(R.id.text_errormsg, View.VISIBLE);
            widgetViews.setTextViewText(R.id.text_errormsg, errorMsgText);
        } else {
            widgetViews.setViewVisibility(R.id.text_errormsg, View.GONE);
            widgetViews.setViewVisibility(R.id.text_artistname, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.text_title, View.VISIBLE);
            widgetViews.setTextViewText(R.id.text_title, trackName);
            widgetViews.setTextViewText(R.id.text_artistname, artistName);
        }
        // Applied after the text but before the play button is set, because it resets
        // btn_play_pause to the themed stop image.
        applyColorTheme(context, widgetViews);
        boolean isPlaying = playbackService.isPlaying();
        // The flag passed is the inverse of isPlaying: while the service plays, the stop image is
        // shown, and otherwise the play image.
        if (isPlaying) {
            widgetViews.setImageViewResource(R.id.btn_play_pause, getButtonResource(context, false));
        } else {
            widgetViews.setImageViewResource(R.id.btn_play_pause, getButtonResource(context, true));
        }
        // Control intents are bound only when a track is shown; with an error message, every tap
        // opens MediaTabActivity instead.
        if (errorMsgText != null) {
            bindOpenActivityIntents(context, widgetViews);
        } else {
            bindControlIntents(playbackService, widgetViews);
        }
        pushWidgetViews(playbackService, widgetIds, widgetViews);
    }

    /**
     * Scans the services reported by ActivityManager for one whose class name equals
     * serviceClass's name. A SecurityException or NullPointerException is printed and treated as
     * not running.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName()))
                    return true;
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        Logger.d("AudioAppWidgetProbider", "onReceive.action = " + action);
        if (action.equals("setting_color_processing")) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName providerComponent = new ComponentName(context, AudioAppWidgetProvider.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(providerComponent);
            updateWidgets(context, widgetIds, true);
            // A running playback service then redraws them with its song and control buttons.
            context.sendBroadcast(new Intent("appwidgetupdate").addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        updateWidgets(context, widgetIds, true);

        Intent intent = new Intent("appwidgetupdate");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered in code, such as
        // one inside a running service; manifest receivers are not started.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("setting_color_processing"));
    }

}
