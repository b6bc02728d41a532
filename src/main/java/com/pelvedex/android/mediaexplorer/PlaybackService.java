/*
 * Plays audio tracks, either rows from a MediaStore query or a single file or content URI, as a
 * started and bound Android service. A start intent leads onStart either to build a new queue from
 * the conditions held by MediaQueryHelper or to rebuild the last queue from saved preferences;
 * startTrack then fills the cursor and currentTrack, and posts prepareRunnable, which creates a
 * fresh MediaPlayer, prepares it and plays. Next, previous, pause and seek arrive through the
 * binder stub, broadcast receivers, media-button intents and phone-state callbacks, and all of
 * them move the shared playIndex, cursor and shuffleOrder. Player state is announced to other
 * components as broadcasts built by eventHandler. stopPlayback releases the player and stops the
 * service.
 */
package com.pelvedex.android.mediaexplorer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayActivity;

import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlaybackService extends Service {
	// 通知ID
	private static final int NOTIFICATION_ID = 1;
	// イベントハンドラのメッセージ
	private static final int EVENT_PLAY_STOP = 0;
	/**
	 * Each EVENT_ value is a Message.what for eventHandler, which turns it into one of the
	 * broadcast actions below.
	 */
	private static final int EVENT_PLAY_CHANGE = 1;
	private static final int EVENT_PLAY_BUFFERING = 3;
	private static final int EVENT_PLAY_PAUSE = 4;
	private static final int EVENT_PLAY_FAILED = 5;
	private static final int EVENT_PLAY_PREPARED = 6;
	// 再生状態のブロードキャスト
	private static final String PLAY_STOP = "music.playstatesstop";
	/**
	 * These actions are sent only from eventHandler; PLAY_BUFFERING also carries the buffered
	 * percentage as the int extra "BufferPercent".
	 */
	private static final String PLAY_INFO_CHANGE = "music.playinfochange";
	private static final String PLAY_BUFFERING = "music.playstatebuffer";
	private static final String PLAY_UPDATE = "music.playstateupdate";
	private static final String PLAY_FAILED = "music.playstatesfailed";
	private static final String PLAYSTATE_CHANGE = "music.playstateschange";
	// 受信するコマンド
	private static final String APPWIDGETUPDATE = "appwidgetupdate";
	/**
	 * SERVICECMD is handled by commandReceiver through its "command" extra, and only "pause" acts.
	 * The COMMAND_ actions are acted on in onStart only when the start intent has a true
	 * "MediaButton" extra.
	 */
	private static final String SERVICECMD = "com.android.music.musicservicecommand";
	private static final String COMMAND_TOGGLEPAUSE = "music.command.playpause";
	private static final String COMMAND_PAUSE = "music.command.pause";
	private static final String COMMAND_NEXT = "music.command.next";
	private static final String COMMAND_PREVIOUS = "music.command.previous";
	private static final String YAHOOSEARCH = "yahoo.command.search";
	private static final String VIDEO_PLAYSTART = "video.playstart";
	private static final String VIDEO_PLAYSTOP = "video.playstop";
	private static final String AUDIO_DELETED = "audio.deleted";
	// 設定
	private static final String PREFS_NAME = "com.pelvedex.android.mediaexplorer";
	/**
	 * When this preference is true, loadCurrentTrack reads title, album and artist as raw blobs
	 * and decodes them with decodeShiftJis instead of reading them as strings.
	 */
	private static final String PREFKEY_SJIS = "key_preference_sjis";
	// 再生モード
	private static final int NORMAL = 256;
	/**
	 * These values are compared with getPlayMode(), which falls back to REPEAT_ALL when no mode
	 * has been saved; playNext and playPrevious branch on them.
	 */
	private static final int REPEAT_ALL = 512;
	private static final int SHUFFLE = 768;
	private static final int REPEAT_CURRENT = 1024;
	private static final int STOP_AFTER_CURRENT = 1280;
	// 頭出しの判定時間（ミリ秒）
	private static final int REWIND_MIN = 10000;
	/**
	 * Used by rewindIfPastThreshold: a track of REWIND_MIN ms or longer restarts once
	 * REWIND_THRESHOLD ms have elapsed, and a shorter track restarts after SHORT_REWIND_THRESHOLD
	 * ms.
	 */
	private static final int REWIND_THRESHOLD = 5000;
	private static final int SHORT_REWIND_THRESHOLD = 1000;

	// メディアプレーヤーインスタンス
	private static MediaPlayer mediaPlayer;
	// albumartのグローバルURL定義
	public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
	// 選択された音声ファイルを順次再生するためのポインタ
	private static int playIndex;
	// 選択された音声ファイルの一覧を格納するカーソル
	private Cursor cursor;
	// 電話のステータス監視
	private TelephonyManager telephonyManager;
	// Notificationの宣言
	private NotificationManager notificationManager;
	// URIから音楽を再生する場合のフラグ
	private boolean uriAudio = false;
	// 現在再生している音楽ファイル
	private MediaQueryHelper.MediaItem currentTrack = null;
	// ビデオ再生などのメディアイベントを受信するレシーバ
	private BroadcastReceiver mediaEventReceiver = null;
	// shuffle用の順番を定義
	private ArrayList<Integer> shuffleOrder;
	// Shaffleの順番に使うかどうかの判定用フラグ
	private static boolean usingShuffleOrder = false;
	// 再生可否判定用フラグ
	private boolean playable = true;
	// 一時停止判定のためのフラグ
	public boolean paused = false;
	// Cursor作成のための内部ストレージ or SDカードの ファイル パスを格納
	private String filePath = null;
	// 最後に呼び出した再生ファイルを保持するための UriPath
	private String uriPath;
	// 再生モードの管理フラグ
	private int applicationMode;
	// 再生モードに応じたクエリ条件格納用
	private HashMap<String, String> queryFilters;
	// クエリ用の検索文字列
	private HashMap<Integer, String> searchStrings;
	// クエリのソート条件
	private String sortName;
	// サービス終了の時の再生状態フラグ
	private boolean wasPlaying = true;
	// AudioAppウィジェットのインスタンス呼び出し
	private AudioAppWidgetProvider widgetProvider = AudioAppWidgetProvider.getInstance();
	// 再生場所
	private int resumePosition;
	// MediaButton しか効かないので処理する
	private boolean mediaButtonTriggered;
	// 音声イコライザ関連
	EqualizerWrapper audioEffect;
	// ビデオ再生後のリジューム対応用
	private boolean resumeAfterVideo = false;
	/**
	 * Parameter lists for the reflective lookup of startForeground(int, Notification) and
	 * stopForeground(boolean) done in onCreate.
	 */
	private static final Class[] startForegroundParamTypes = {
			Integer.TYPE, Notification.class
	};
	private static final Class[] stopForegroundParamTypes = {
			Boolean.TYPE
	};
	/**
	 * Both are null when the lookup fails, and the compat methods then fall back to plain
	 * NotificationManager notify and cancel.
	 */
	private Method startForegroundMethod;
	private Method stopForegroundMethod;

	// 再生ステータス更新リスナー
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		// Registered only for URI playback. The percent is boxed into Message.obj, and
		// eventHandler reads it back through toString and parseInt.
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Message bufferMsg = eventHandler.obtainMessage(EVENT_PLAY_BUFFERING, percent);
			eventHandler.sendMessage(bufferMsg);
		}
	};

	// 音声再生の終了を検知するリスナー
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// URI playback is a single item with no queue, so it ends the service; queue playback
			// moves on through playNext, which applies the current play mode.
			if (uriAudio) {
				notificationManager.cancel(NOTIFICATION_ID);
				eventHandler.sendEmptyMessage(EVENT_PLAY_STOP);
				stopPlayback();
			} else {
				playNext();
			}
		}
	};

	// イベントハンドラ
	private Handler eventHandler = new Handler() {
		// Runs on the thread that created the service, so listener callbacks and worker code turn
		// into broadcasts here; every message, including an unknown what value, leads to exactly
		// one sendBroadcast.
		@Override
		public void handleMessage(Message msg) {
			Intent playerIntent;
			switch (msg.what) {
				case EVENT_PLAY_STOP:
					// The player is released here only while it is still playing; a paused or
					// merely prepared player stays referenced and is left to stopPlayback.
					if (mediaPlayer != null) {
						if (isPlaying()) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
					playerIntent = new Intent(PLAY_STOP);
					break;
				case EVENT_PLAY_CHANGE:
					playerIntent = new Intent(PLAY_INFO_CHANGE);
					break;
				case EVENT_PLAY_BUFFERING:
					playerIntent = new Intent(PLAY_BUFFERING);
					// msg.obj is the Integer boxed by bufferingListener, so the round trip through
					// toString gives back the same percentage.
					playerIntent.putExtra("BufferPercent", Integer.parseInt(msg.obj.toString()));
					break;
				case EVENT_PLAY_PAUSE:
					playerIntent = new Intent(PLAY_UPDATE);
					break;
				case EVENT_PLAY_FAILED:
					playerIntent = new Intent(PLAY_FAILED);
					break;
				case EVENT_PLAY_PREPARED:
					playerIntent = new Intent(PLAYSTATE_CHANGE);
					break;
				default:
					// An unrecognised what value still sends a broadcast, but with an Intent that
					// has no action.
					playerIntent = new Intent();
					break;
			}

			sendBroadcast(playerIntent);
		}
	};

	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];

	// AndroidService Function
	@Override
	public void onCreate() {
		super.onCreate();
		// The notification manager has to be set before any compat fallback or clearNotification
		// call, which use it when reflection is not available.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// startForeground / stopForeground をリフレクションで取得
		try {
			// getMethod also finds public inherited methods, so both lookups succeed wherever
			// Service declares them; if either is missing, both fields are cleared together.
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
		} catch (NoSuchMethodException ex) {
			startForegroundMethod = stopForegroundMethod = null;
		}

		// Receiverの登録
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(APPWIDGETUPDATE);
		commandFilter.addAction(SERVICECMD);
		// commandReceiver handles widget refresh requests and the external pause command for the
		// whole life of the service; onDestroy unregisters it.
		registerReceiver(commandReceiver, commandFilter);
		// Receivers
		registerReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// ウィジェットの更新を送信
		Intent updateIntent = new Intent(APPWIDGETUPDATE);
		// Widgets are asked to refresh before the player and cursor are torn down below.
		sendBroadcast(updateIntent);

		// レシーバの解除
		unregisterReceiver(commandReceiver);
		if (mediaEventReceiver != null) {
			unregisterReceiver(mediaEventReceiver);
			mediaEventReceiver = null;
		}

		// カーソルを閉じる
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		if (telephonyManager != null) {
			// This stops the call-state callbacks registered in registerReceivers, so
			// phoneStateListener can no longer call play or pause on a dead service.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		// メディアプレーヤー終了
		if (mediaPlayer != null) {
			// stopメソッドで空状態に遷移する
			try {
				// stop can throw IllegalStateException in some player states; the finally block
				// clears the static reference in every case, so getPlayer and other callers never
				// see a player this service has torn down.
				mediaPlayer.stop();
				mediaPlayer.release();
			} catch (IllegalStateException e) {
				Logger.warn("PlaybackService", "IllegalStateException :" + e.getMessage());
			} finally {
				mediaPlayer = null;
			}
		}

		if (audioEffect != null) {
			audioEffect.release();
		}

		currentTrack = null;

    	// onStart sets this flag to true on every start intent, so the flag reads true only while
    	// the service is running.
    	MediaExplorerSetting.putPrefBoolean(PlaybackService.this, "key_service_alive", false);

    	MediaQueryHelper.getInstance().clearConditions();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Delegating keeps one code path for every start. START_STICKY lets the system restart the
		// service after killing it, usually with a null intent, which onStart ignores.
		onStart(intent, startId);
		return START_STICKY;
	}

	@Override
	@SuppressWarnings("static-access")
	public void onStart(Intent intent, int startId) {
    	// A null intent (a sticky restart) changes nothing and does not touch the player or the
    	// preferences.
    	if (intent == null) {
    		return;
    	}
    	
    	// ResetAudio selects a new queue, lastButton forces playback to resume, and MediaButton
    	// enables the COMMAND_ actions further down.
    	boolean resetAudio = intent.getBooleanExtra("ResetAudio", false);
		boolean forcePlay = intent.getBooleanExtra("lastButton", false);

		mediaButtonTriggered = intent.getBooleanExtra("MediaButton", false);

		// Edits build up through the whole method and are committed at its end, or in the early
		// return for a media-button pause with no player.
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean("key_service_alive", true);

		// The maps are created lazily and then kept across start intents, so the restore branch
		// can put saved conditions into them.
		if (queryFilters == null) {
			queryFilters = new HashMap<>(5);
		}
		if(searchStrings == null){
			searchStrings = new HashMap<>(5);
		}

		// Mode 0 makes queryPlaylist run the filtered query, mode 1 queries by display name, and
		// any other value leaves the cursor from queryByPath in place.
		applicationMode = MediaExplorerSetting.getPrefInt(this, "key_application_mode", 0);

    	// 再生対象を新しく設定する場合
    	if (resetAudio) {
			// Clearing shuffleOrder makes buildShuffleOrder, at the end of onStart, draw a new
			// permutation sized for the new cursor.
			MediaQueryHelper mqHelper = MediaQueryHelper.getInstance();
    		shuffleOrder = null;
			filePath = intent.getStringExtra("intent file path");
			setPlayIndex(intent.getIntExtra("MusiceIndex", 0));
			uriPath = Uri.decode(intent.getStringExtra("UriPath"));
            applicationMode = MediaExplorerSetting.getPrefInt(this, "key_application_mode", 0);

			// 再生条件を取得して保存
			queryFilters = mqHelper.audioConditions;
			// queryFilters now refers to the helper's own map. Its keys are copied into
			// preferences so that a later restart can rebuild the same query, but only for queue
			// playback and not for URI playback.
			if (queryFilters != null) {
	    		if (TextUtils.isEmpty(uriPath)) {
	    			editor.putString("key_nowplaying_albumid", "");
	    			editor.putString("key_nowplaying_artistid", "");
					editor.putString("key_nowplaying_playlistid", "");
		        	if (queryFilters.containsKey("album_id")) {
		    			editor.putString("key_nowplaying_albumid", queryFilters.get("album_id"));
		        	}
					if (queryFilters.containsKey("album_art")) {
						// Both keys go to the same preference; when both are present, album_art
						// wins because it is written second.
						editor.putString("key_nowplaying_albumid", queryFilters.get("album_art"));
					}
					if (queryFilters.containsKey("artist_id")) {
						editor.putString("key_nowplaying_artistid", queryFilters.get("artist_id"));
					}
					if (queryFilters.containsKey("_id")) {
						editor.putString("key_nowplaying_playlistid", queryFilters.get("_id"));
					}
	    		}
			}
			searchStrings = mqHelper.audioSearchStrings;
			if (searchStrings != null) {
	    		if (TextUtils.isEmpty(uriPath)) {
	    			editor.putString("key_nowplaying_searchstr", "");
					if (searchStrings.containsKey(0)) {
		    			editor.putString("key_nowplaying_searchstr", searchStrings.get(0));
					}
	    		}
			}
			// Together with the filters and search strings, the sort order fully defines the query
			// that queryPlaylist runs.
			sortName = mqHelper.sortOrder;
			// prepareRunnable reads wasPlaying, so a new queue always starts sounding once it is
			// prepared.
			wasPlaying = true;

			// With -1 no track id is searched. In mode 0 queryPlaylist locates the row by filePath
			// or falls back to row 0; in other modes the MusiceIndex extra stands as the play
			// index.
			startTrack(-1);
		} else {
			// 再生中のプレーヤーが無い場合は前回の状態を復元
    		if (mediaPlayer == null) {
				// With no live player, the queue is rebuilt from the preferences written by
				// pausePlayback and by the ResetAudio branch.
				String action = intent.getAction();
    			// A media-button pause with nothing loaded must not start a player only to pause
    			// it, so the method just commits and returns.
    			if (mediaButtonTriggered && action != null && action.contentEquals(COMMAND_PAUSE)) {
            		editor.commit();
    				return;
    			}
            	// handleSearchCommand has an empty body, so this branch only returns.
            	if (YAHOOSEARCH.equalsIgnoreCase(action)) {
            		handleSearchCommand();
            		return;
            	}

				// Each of these keys falls back to an empty string, -1 or 0, so a first start with
				// nothing saved leads to an unfiltered query.
				filePath = MediaExplorerSetting.getPrefString(this, "key_audio_nowplaying_file_path", "");

				int audioId = MediaExplorerSetting.getPrefInt(this, "key_audio_nowplaying_id", -1);
				uriPath = MediaExplorerSetting.getPrefString(this, "key_audio_uripath", "");

            	String albumId = MediaExplorerSetting.getPrefString(this, "key_nowplaying_albumid", "");
            	String artistId = MediaExplorerSetting.getPrefString(this, "key_nowplaying_artistid", "");
				String playlistId = MediaExplorerSetting.getPrefString(this, "key_nowplaying_playlistid", "");

            	// Only non-empty saved ids are added; entries already in the long-lived maps stay
            	// unless they are overwritten.
            	if (!TextUtils.isEmpty(albumId)) {
					queryFilters.put("album_id", albumId);
				}
				if (!TextUtils.isEmpty(artistId)) {
					queryFilters.put("artist_id", artistId);
				}
				if (!TextUtils.isEmpty(playlistId)) {
					queryFilters.put("_id", playlistId);
				}

				String searchStr = MediaExplorerSetting.getPrefString(this, "key_nowplaying_searchstr", "");
            	if (!TextUtils.isEmpty(searchStr)) {
					searchStrings.put(0, searchStr);
				}
				sortName = MediaExplorerSetting.getPrefString(this, "key_nowplaying_sortname", "");
            	resumePosition = MediaExplorerSetting.getPrefInt(this, "key_nowplaying_currentposition", 0);

            	// Without lastButton the saved play state decides, so a service that was paused
            	// comes back prepared but silent; key_nowplaying defaults to true.
            	if (!forcePlay) {
            		//再生か停止を最後の状態に戻す
					wasPlaying = MediaExplorerSetting.getPrefBoolean(this, "key_nowplaying", true);
				} else {
            		wasPlaying = true;
				}

				// A saved id greater than 0 makes queryPlaylist look for that row first.
				// prepareRunnable has only been posted at this point, so mediaPlayer is still null
				// in the check below and the media-button command is not run from here.
				startTrack(audioId);
			} else if (forcePlay && !isPlaying()) {
				// lastButton also resumes a player still held paused, from where it paused.
				play();
			}
			// This runs for an existing player. In the restore path the player is still null here,
			// and a pending media-button press instead makes prepareRunnable call play through
			// mediaButtonTriggered.
			if (mediaButtonTriggered && mediaPlayer != null) {
				String action = intent.getAction();
				if (action != null) {
					if (COMMAND_TOGGLEPAUSE.contentEquals(action)) {
			     		MediaExplorerSetting.clearNowPlaying(this);
				        if (!isPlaying()) {
				          play();
				        } else {
				          pausePlayback();
				        }
					} else if (COMMAND_PAUSE.contentEquals(action)) {
				        pausePlayback();
					} else if (COMMAND_NEXT.contentEquals(action)) {
				        playNext();
					} else if (COMMAND_PREVIOUS.contentEquals(action)) {
				        // If enough of the track has played, it restarts from the beginning; only
				        // near its start does the previous track load.
				        if (!rewindIfPastThreshold()) {
				          playPrevious();
				        }
                    } else if (YAHOOSEARCH.contentEquals(action)) {
                    	handleSearchCommand();
					}
				}
			}
		}

		// シャッフル用の順を決めておく
		buildShuffleOrder();
		// 編集した設定を保存
		editor.commit();
	}

	/**
     * Binderクラス
     */
	private final IPlaybackService.PlaybackServiceStub binder = new IPlaybackService.PlaybackServiceStub() {
		// Each stub method forwards to the service method of the same meaning, with pause going to
		// pausePlayback, next to playNext and previous to playPrevious, so binder clients share
		// the service's state and locking.
		@Override
		public boolean isPlaying() {
			return PlaybackService.this.isPlaying();
		}

		@Override
		public long seekTo(long whereto) {
			return PlaybackService.this.seekTo(whereto);
		}

		@Override
		public int getAudioSessionId() {
			return PlaybackService.this.getAudioSessionId();
		}

		@Override
		public float getFileSize() {
			return PlaybackService.this.getFileSize();
		}

		@Override
		public boolean rewindIfPastThreshold() {
			return PlaybackService.this.rewindIfPastThreshold();
		}

		@Override
		public void stopPlayback() {
			PlaybackService.this.stopPlayback();
		}

		@Override
		public void pause() {
			PlaybackService.this.pausePlayback();
		}

		@Override
		public void reloadPlaylist() {
			PlaybackService.this.reloadPlaylist();
		}

		@Override
		public void next() {
			PlaybackService.this.playNext();
		}

		@Override
		public void previous() {
			PlaybackService.this.playPrevious();
		}

		@Override
		public void play() {
			PlaybackService.this.play();
		}

		@Override
		public int getPlaylistSize() {
			return PlaybackService.this.getPlaylistSize();
		}

		@Override
		public int getPlaylistPosition() {
			return PlaybackService.this.getPlaylistPosition();
		}

		@Override
		public int getAlbumId() {
			return PlaybackService.this.getAlbumId();
		}

		@Override
		public int getCurrentTrackId() {
			return PlaybackService.this.getCurrentTrackId();
		}

		@Override
		public String getAlbumArt() {
			return PlaybackService.this.getAlbumArt();
		}

		@Override
		public String getAlbumTitle() {
			return PlaybackService.this.getAlbumTitle();
		}

		@Override
		public String getArtistName() {
			return PlaybackService.this.getArtistName();
		}

		@Override
		public String getCurrentPath() {
			return PlaybackService.this.getCurrentPath();
		}

		@Override
		public String getDataPath() {
			// Unlike the other methods, this one does not forward and returns null whatever is
			// playing.
			return null;
		}

		@Override
		public long getPosition() {
			return PlaybackService.this.getPosition();
		}

		@Override
		public long getDuration() {
			return PlaybackService.this.getDuration();
		}

		@Override
		public String getTrackTitle() {
			return PlaybackService.this.getTrackTitle();
		}

		@Override
		public String getMimeType() {
			return PlaybackService.this.getMimeType();
		}
	};

	public String getCurrentPath() {
    	// No null check is made, so a caller must only ask while a track is loaded.
    	return currentTrack.path;
	}

	/**
	 * playIndex is static, so these synchronized static accessors lock on the class, not on the
	 * instance that playNext and playPrevious lock on.
	 */
	private static synchronized int getPlayIndex() {
		return playIndex;
	}

	private static synchronized void setPlayIndex(int index) {
		playIndex = index;
	}

	/**
	 * Turns playIndex into a cursor row. It also records in usingShuffleOrder whether that mapping
	 * was used, which syncShuffleIndex, getPlaylistPosition and the SHUFFLE branches read later.
	 */
	private int getResolvedIndex() {

		int resolvedPosition = getPlayIndex();

		// For example, with shuffleOrder [2, 0, 1] and playIndex 1 in SHUFFLE mode, the resolved
		// row is 0; in any other mode it stays 1.
		if (shuffleOrder != null && getPlayMode() == SHUFFLE) {
			resolvedPosition = shuffleOrder.get(resolvedPosition);
    		usingShuffleOrder = true;
		} else {
    		usingShuffleOrder = false;
		}

		Logger.info("PlaybackService", "index = " + resolvedPosition + "1");
		return resolvedPosition;
	}

	private int getPlayMode() {
		// The mode is read from preferences on every call, so a change takes effect at the next
		// track switch without restarting the service.
		return MediaExplorerSetting.getPrefInt(this, "key_audio.playmode", REPEAT_ALL);
	}

	private void registerReceivers() {
		// Receivers
    	if (mediaEventReceiver == null) {
    		// One receiver serves video start and stop, audio deletion and media ejection; the
    		// action comes from the registered filters.
    		mediaEventReceiver = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				String cmd = intent.getAction();
    				if (cmd.equals(VIDEO_PLAYSTART)) {
    					// ビデオ再生開始時には音楽を一時停止
    					resumeAfterVideo = isPlaying();
						// resumeAfterVideo records whether music was playing, so the stop event
						// resumes only playback that the video interrupted.
						pausePlayback();
    				} else if (cmd.equals(VIDEO_PLAYSTOP)) {
    					// ビデオ再生停止時に、ビデオ再生開始前に音楽が再生されていれば再開
						TelephonyManager tmgr = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
    					// Playback resumes only when no call is active, so a video ending during a
    					// call does not start the music.
    					if (tmgr != null && tmgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
    						if (resumeAfterVideo) play();
    					}
                    // 音声削除時・内部・SDカード取り外し時
					} else if (cmd.equals(AUDIO_DELETED) || cmd.equals(Intent.ACTION_MEDIA_EJECT)) {
						int deleteId;
						
						if (cmd.equals(AUDIO_DELETED)) {
							// A missing or negative id is ignored; deleting the track that is
							// playing ends the service.
							deleteId = intent.getIntExtra("deleteaudioid", -1);
							// 該当無しまたは異常値の可能性もあるのでチェック
							if (deleteId < 0) {
								return;
							}
							// 再生中のIDと同じであれば再生停止（通知メッセージ中の削除を選択）
							if (getCurrentTrackId() == deleteId) {
								stopPlayback();
								return;
							}
	            			// 一覧表示からカーソルを変数に格納されているDBと変更する
	            			if (cursor != null) {
	            				// Deleting a row shifts the rows after it, so the cursor is
	            				// requeried and scanned for the current track id to keep playIndex
	            				// on the same track; if no row matches, the index is left as it
	            				// was.
	            				cursor.requery();
	            				cursor.moveToFirst();
	            				for (;;) {
	            					if (cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)) == getCurrentTrackId()) {
	            						setPlayIndex(cursor.getPosition());
	            						break;
	            					}
	            					if (cursor.moveToNext() == false) {
	            						break;
	            					}
	            				}
							}
						} else {
	    					// 内部・SDカード取り外し時であればステータスを更新
							stopPlayback();
							// The player is stopped whenever an eject broadcast arrives, whichever
							// volume it names.
							return;
						}
					}
    			}
    		};
			// イベントIntentのフィルターを登録する
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(VIDEO_PLAYSTART);
    		filter.addAction(VIDEO_PLAYSTOP);
    		filter.addAction(AUDIO_DELETED);
    		// The first filter carries no data scheme, so it matches only broadcasts without data.
    		registerReceiver(mediaEventReceiver, filter);
    		// The video and deletion broadcasts carry no data; only MEDIA_EJECT carries a file: data
    		// URI, so it gets its own filter with that scheme.
    		filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
    		filter.addDataScheme("file");
    		registerReceiver(mediaEventReceiver, filter);
    	}
    	// 音楽再生時の電話割り込みを検出するリスナーの登録
    	telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (telephonyManager != null) {
    		// Call-state changes reach phoneStateListener, which pauses for calls and resumes
    		// afterwards.
    		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	}
	}

	/**
	 * Builds the playback cursor for the current mode and sets playIndex on it. In mode 0 it looks
	 * first for trackId, then for filePath, and falls back to row 0; a null or empty result clears
	 * the saved now-playing state and stops the service.
	 */
	private void queryPlaylist(int trackId) {
		MediaQueryHelper mqHelper = MediaQueryHelper.getInstance();
		// クエリ用カーソルの生成
		if (cursor != null && !cursor.isClosed() && (applicationMode == 0 || applicationMode == 1)) {
			// 前回呼び出し時のカーソル
			Logger.debug("PlaybackService", "initdata:mCursor.close()");
			// Only modes 0 and 1 replace the cursor, so only they close the previous one.
			cursor.close();
		}

		// In mode 1 the display-name query is used as it is, and the row is found by filePath.
		if (applicationMode == 1) {
			cursor = mqHelper.queryByDisplayName(getContentResolver(), 0, filePath);
			setPlayIndex(mqHelper.findRowIndex(cursor, filePath));
			return;
		}

		// For modes other than 0 and 1, the cursor set earlier by startTrack is kept, together
		// with the current index.
		if (applicationMode != 0) {
			return;
		}

    	// The filters, search strings and sort order come either from MediaQueryHelper at reset
    	// time or from preferences on restore.
    	Cursor qcursor = mqHelper.queryFiltered(this, 0, sortName, queryFilters, searchStrings);

    	// A failed or empty query means there is nothing to play; moveToFirst also places the
    	// cursor on row 0 before the id search.
    	if (qcursor == null) {
    		Logger.warn("PlaybackService", "cursor is null");
    		MediaExplorerSetting.clearNowPlaying(this);
    		stopPlayback();
    		return;
    	} else if(qcursor.getCount() <= 0 || qcursor.moveToFirst() == false) {
    		Logger.warn("PlaybackService", "cursor count=0");
			MediaExplorerSetting.clearNowPlaying(this);
    		stopPlayback();
    		return;
    	}
    	
    	int rindex = -1;
		try {
	    	// Only positive ids are searched, so the -1 from startTrack(-1), reloadPlaylist or a
	    	// restore with nothing saved skips straight to the path search.
	    	if (trackId > 0) {
				Logger.debug("PlaybackService", "audioId search:" + String.valueOf(trackId));
    			int idIndex = qcursor.getColumnIndex(MediaStore.Audio.Media._ID);
    			do {
    				int id = qcursor.getInt(idIndex);
    				if (trackId == id) {
    					rindex = qcursor.getPosition();
    					Logger.debug("PlaybackService", "audioId hit!:position " +String.valueOf(rindex));
    					break;
    				}
    			} while(qcursor.moveToNext());
    		}
	    	// When the id is not found, the path search takes over; the cursor is moved to the row
	    	// that findRowIndex returns.
	    	if (rindex == -1) {
	    		MediaExplorerSetting.clearNowPlaying(this);
				if (filePath != null && filePath.length() > 0) {
					Logger.debug("PlaybackService", "mPath search:" + filePath);
					rindex = mqHelper.findRowIndex(qcursor, filePath);
					// For example, if filePath matches row 3 while the cursor is on row 0, the
					// cursor moves to row 3 and playIndex becomes 3 below.
					if (rindex != qcursor.getPosition()) {
						qcursor.moveToPosition(rindex);
					}
				}
	    	}
	    	// The finally block still runs on this return, but it does nothing because rindex is
	    	// set.
	    	if (rindex != -1) {
				setPlayIndex(rindex);
				cursor = qcursor;
				return;
			}
		} catch (CursorIndexOutOfBoundsException e) {
			Logger.debug("PlaybackService", "Illigal Cursor", e);
			MediaExplorerSetting.clearNowPlaying(this);
		} finally {
			// 該当なしの時は最初に誘導
			if (rindex == -1) {
				// With no match, or after a cursor-bounds exception, the cursor is requeried and
				// rewound, and playback begins at row 0.
				Logger.debug("PlaybackService", "search feild! move to first.");
				qcursor.requery();
				qcursor.moveToFirst();
			}
		}
		// Reached only when neither search matched, so the new cursor is kept and playback starts
		// with its first row.
		setPlayIndex(0);
		cursor = qcursor;
	}

	/**
	 * Synchronized with the other instance-locked methods, so starting cannot overlap a playNext
	 * or playPrevious switch made from the binder.
	 */
	private synchronized void startPlayback() {
		if (mediaPlayer != null) {
			try {
				// A start that fails in the current player state ends the service; the finally
				// block still saves the real playing state, which will then be false.
				mediaPlayer.start();
			} catch (IllegalStateException e) {
	    		eventHandler.sendEmptyMessage(EVENT_PLAY_STOP);
	            stopPlayback();
	            return;
			} finally {
	            // key_nowplaying is what a later restore uses for wasPlaying, so it must match the
	            // player's actual state.
	            MediaExplorerSetting.putPrefBoolean(this, "key_nowplaying", isPlaying());
			}
			// 再生状態のハンドラ（ボタンなどのUI表示を変更するためのハンドラ）
			eventHandler.sendEmptyMessage(EVENT_PLAY_PREPARED);
			// PLAYSTATE_CHANGE and PLAY_UPDATE are both sent so that listeners of either action
			// refresh their play and pause controls.
			eventHandler.sendEmptyMessage(EVENT_PLAY_PAUSE);

			// From Android O the platform startForeground is called directly; older versions go
			// through the reflective compat path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForeground(NOTIFICATION_ID, buildNotification());
			} else {
				startForegroundCompat(NOTIFICATION_ID, buildNotification());
			}

			// レジューム対応 URIからの再生時以外は初期化
            if (!uriAudio) {
				MediaExplorerSetting.clearNowPlaying(this);
            }
            // ウィジェットの表示変更のための更新ハンドラ
			widgetProvider.onPlaybackStateChanged(this, 0);
		}
	}

	// シャッフルの時に使用される内部メソッド
	private void buildShuffleOrder() {
		// Shuffle is a permutation of row positions drawn once per cursor; for example, a 3-row
		// cursor may give [2, 0, 1]. An existing order is kept until the ResetAudio branch clears
		// it.
		if (cursor != null && shuffleOrder == null) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < cursor.getCount(); i++) shuffleOrder.add(i);
			Collections.shuffle(shuffleOrder);
		}
	}

	/**
	 * playable is set to false by stopPlayback, by the error listener and by an empty cursor in
	 * startTrack, and nothing shown sets it back to true.
	 */
	public boolean isPlayable() {
		return playable; 
	}

	//　単純なサービスの再生ファイル切り替え
    private void startTrack(int trackId) {
		// uriPathが設定されていればそれを再生対象にする
		if (!TextUtils.isEmpty(uriPath)) {
			// If isMediaAvailable returns false, the URI becomes a one-item track built from the
			// path alone, played with prepareAsync and buffering updates; otherwise it is looked
			// up in the media database and played as queue playback.
			if (!MediaExplorerUtils.isMediaAvailable(uriPath, this)) {
				// 直接再生要求のメディアはデータベースからロードしない
				currentTrack = createTrackFromPath(uriPath);
				// uriAudio changes the completion, pause, seek and notification behaviour across
				// the whole service, so it must be set before the player is prepared.
				uriAudio = true;
			} else {
				// The URI cursor replaces the queue cursor, and currentTrack is then read from the
				// row at playIndex.
				loadUriCursor();
				currentTrack = loadCurrentTrack();
				uriAudio = false;
			}
		} else {
			// カーソルクローズ

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// Mediaデータベースから内部カーソルをロード（生成もここ）
			cursor = MediaQueryHelper.getInstance().queryByPath(getContentResolver(), 0, filePath);
    		// プレイリストを取得
			queryPlaylist(trackId);
			// カーソルが空であれば再生不可
			if (cursor == null || cursor.getCount() == 0) {
				// ファイルが移動されていたり、内容カードを切り替えた時などに再生不可の状態になる。
				playable = false;
				// 再生停止を通知
				eventHandler.sendEmptyMessage(EVENT_PLAY_STOP);
				// With nothing playable, the notification is removed and the service stops itself
				// before any player is created.
				clearNotification();
				this.stopSelf();
				return;
			}
			// This clamps a stale index, so that for example index 7 against a 5-row cursor
			// restarts at row 0.
			if (getPlayIndex() > cursor.getCount() - 1) {
				setPlayIndex(0);
			}

			// クエリ結果からカレントトラック情報を取得
			currentTrack = loadCurrentTrack();
			uriAudio = false;
		}
    	
		// stopPlayback is called, but prepareRunnable is still posted; with currentTrack null it
		// takes its else branch, which broadcasts a delayed stop and stops again.
		if (currentTrack == null) {
			stopPlayback();
		}

		// Posting defers player creation until the current message, such as onStart, has finished,
		// so the rest of onStart runs before the player exists.
		prepareHandler.post(prepareRunnable);
    }

	/**
	 * Turns uriPath into the playback cursor: file URIs are looked up by path and content URIs are
	 * queried directly.
	 */
	private void loadUriCursor() {
		if (cursor != null && cursor.isClosed() == false) {
			cursor.close();
		}
		if (uriPath.startsWith("file://")) {
			String filepath = uriPath.substring(7);
			MediaQueryHelper helper = MediaQueryHelper.getInstance();
			cursor = helper.queryByPath(getContentResolver(), 0, filepath);
			setPlayIndex(helper.findRowIndex(cursor, filepath));
		} else if (uriPath.startsWith("content://")) {
			// A content URI query is expected to return the item itself, so playback starts at row
			// 0.
			cursor = getContentResolver().query(Uri.parse(uriPath), null, null, null, null);
			setPlayIndex(0);
		}
	}

	/**
	 * カーソルからのデータをカレントトラックに変換する。
	 * @return カレントトラック
	 */
	private MediaQueryHelper.MediaItem loadCurrentTrack() {

		// Reads the row at the resolved play index into an ExtendedMediaItem. Missing columns or
		// an out-of-range row fall back to an item built from uriPath, which is null when uriPath
		// is null.
		if (cursor == null) {
			return null;
		}

		MediaQueryHelper.ExtendedMediaItem item = null;

		if (cursor != null) {
			
			// プレイポイントのカーソルを取得
            int count = cursor.getCount() - 1; 
            // This clamps an index past the end, so with 5 rows an index of 7 becomes 4.
            if (count < getPlayIndex()) {
            	setPlayIndex(count);
            }
            
			// カーソルを移動
        	if(!cursor.moveToPosition(getResolvedIndex())) {
    			// If the resolved row cannot be reached, the cursor is refreshed and the
    			// unshuffled index tried; failing that, playback restarts at row 0.
    			cursor.requery();
        		if(!cursor.moveToPosition(getPlayIndex())) {
	    			cursor.moveToFirst();
	    			setPlayIndex(0);
        		}
        	}
        	Logger.debug("PlaybackService", "Music index:" + String.valueOf(getPlayIndex()));

			int columnIdColIdx;
        	int titleColIdx;
        	int fileColIdx;
        	int artistColIdx;
        	int albumColIdx;
        	int albumIdIdx;
        	int durationColIdx;
        	int sizeColIdx;
        	int mimeTypeColIdx;
        	// 設定に応じて文字コードの処理を行う
        	try {
				// Android Q 以降はaudio_id列があればそちらを使用
				columnIdColIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
				// On Android Q and later, an audio_id column, when the cursor has one, supplies
				// the track id instead of _ID.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if (cursor.getColumnIndex("audio_id") != -1) {
						columnIdColIdx = cursor.getColumnIndexOrThrow("audio_id");
					}
				}

        		titleColIdx  = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
        		fileColIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
        		artistColIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
        		albumColIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
        		albumIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);
        		durationColIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION);
        		sizeColIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE);
        		mimeTypeColIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.MIME_TYPE);
        	} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// A cursor without one of the required columns, for example from a content URI,
				// yields an item built from the URI path.
				return createTrackFromPath(uriPath);
        	}
			String title, album, artist;
        	try {
    			// The setting decides whether text columns are read as stored or decoded from raw
    			// bytes.
    			if (!MediaExplorerSetting.getPrefBoolean(this, PREFKEY_SJIS, false)) {
    	        	title = cursor.getString(titleColIdx);
    	        	album = cursor.getString(albumColIdx);
    	        	artist = cursor.getString(artistColIdx);
    			} else {
	        		title = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(titleColIdx));
	    	        album = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(albumColIdx));
	    	        artist = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(artistColIdx));
    			}
			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
				return createTrackFromPath(uriPath);
			}

			// The id given here decides later playback: a positive id makes prepareRunnable play
			// the row's content URI instead of the stored path.
			item = new MediaQueryHelper.ExtendedMediaItem(
	        		cursor.getInt(columnIdColIdx), // ID
	        		getPlayIndex(),                // 再生位置
	        		title,                         // タイトル
	        		cursor.getString(fileColIdx),  // ファイルパス
	        		cursor.getString(mimeTypeColIdx), // MimeType
	        		cursor.getFloat(sizeColIdx),   // ファイルサイズ
	        		artist,                        // アーティスト名
	        		album,                         // アルバム名
	        		"",
	        		cursor.getLong(durationColIdx),  // 再生時間
	        		0,
	        		0,
	        		cursor.getInt(albumIdIdx),       // AlbumId
	        		0,
	        		0
	        );
		}
		
		if (item == null) item = createTrackFromPath(uriPath);

		return item;
	}
	
	/**
	 * カーソルではなくメディアファイルのパスからカレントトラックを呼び出す為のメソッド
	 * @param path メディアファイルのパスまたはURI
	 * @return カレントトラック
	 */
	private static MediaQueryHelper.ExtendedMediaItem createTrackFromPath(String path) {
		// Builds an item for a file or URI that has no database row; its id is 0, so
		// getCurrentTrackId reports -1.
		String title = null;
		String filepath = path;
		
		// A null path yields no item, and callers then stop playback.
		if (path == null) {
			return null;
		}
		// content スキーム以外はファイル名をタイトルにする
		if ("content".equals(Uri.parse(path).getScheme()) == false) {
			title = Uri.parse(path).getLastPathSegment();
			if (path.startsWith("file://")) {
				filepath = path.substring(7);
			}
		}
		// Only the id, the index -1, the title and the path carry values; the remaining fields are
		// empty or zero.
		return new MediaQueryHelper.ExtendedMediaItem(
        		0,
        		-1,
        		title != null ? title : "\uff0d",
        		filepath,
        		"",
        		0.0f,
        		"",
        		"",
        		"",
                0,
        		0,
                0,
				0,
				0,
				0
        );
	}
	
	/**
	 * Reloads the existing player with currentTrack. When prepareOnly is true, used when paused is
	 * set, the new track is prepared but not started.
	 */
	private void prepareTrack(boolean prepareOnly) {

		if (mediaPlayer != null) {
			// reset returns the player to its idle state so that a new data source can be set;
			// with no player, the call below fails and the Throwable branch stops playback.
			mediaPlayer.reset();
		}

		try {
			// Every failure branch below sends PLAY_FAILED, removes the notification and stops the
			// service.
			setDataSourceAndPrepare();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// 不正なファイルパスの場合は再生停止と通知表示の停止
			eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
			clearNotification();
			stopPlayback();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			// セキュリティエラーの場合は再生停止と通知表示の停止
			eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
			clearNotification();
			stopPlayback();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// Unknown Errorも再生停止と通知表示の停止
			eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
			clearNotification();
			stopPlayback();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// IOエラーの場合も再生停止と通知表示の停止
			eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
			clearNotification();
			stopPlayback();
			return;
		} catch (Throwable e) {
			// その他のエラーも再生停止と通知表示の停止
			eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
			clearNotification();
			stopPlayback();
			return;
		}
		// PLAY_INFO_CHANGE is sent after the optional play, whether or not playback started.
		if (!prepareOnly) {
			play();
		}
		eventHandler.sendEmptyMessage(EVENT_PLAY_CHANGE);
	}

	/**
	 * Picks how the data source is set from the path form and the platform version, then prepares
	 * the player.
	 */
	private void setDataSourceAndPrepare() throws IOException {
		// The path field holds the path or URI of the source here.
		String path = currentTrack.path;

		// Content URIs go through the resolver; on Q and later, file paths are mapped to a
		// MediaStore URI and opened read-only as a file descriptor.
		if (path.startsWith("content://")) {

			// URIとして音楽ファイルの場所を指定する場合
			mediaPlayer.setDataSource(this, Uri.parse(path));

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

			// AndroidQ以降はMediaStoreのURIからファイルディスクリプタを取得する
			Uri uri = findAudioUri(new File(path), getApplicationContext());
			// findAudioUri matches by file name only, so the first row with the same display name
			// supplies the descriptor.
			ParcelFileDescriptor parcelFileDescriptor =
					getApplicationContext().getContentResolver().openFileDescriptor(uri, "r", null);
			if (parcelFileDescriptor != null) {
				FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
				mediaPlayer.setDataSource(fileDescriptor);
			} else {
				mediaPlayer.setDataSource(path);
			}

		} else {
			mediaPlayer.setDataSource(path);
		}

        // URI playback prepares asynchronously; queue playback blocks until the player is ready.
        if (uriAudio) {
			mediaPlayer.prepareAsync();
		} else {
			mediaPlayer.prepare();
		}
	}

    /**
     * Any message sent to this handler simply posts prepareRunnable.
     */
    private Handler prepareHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		prepareHandler.post(prepareRunnable);
    	}
    };

    /**
     * Replaces the player with a new one for currentTrack, prepares it, restores the saved
     * position, and plays when requested.
     */
    private final Runnable prepareRunnable = new Runnable() {
    	@Override
    	public void run() {
    		// Removing queued copies of this runnable means that several rapid requests lead to
    		// only one preparation.
    		prepareHandler.removeCallbacks(prepareRunnable);

    		// 前のメディアプレーヤーを解放
    		if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mediaPlayer.release();
    		}

			// A new player is created for every track loaded this way, and the listeners are
			// attached to it below.
			mediaPlayer = new MediaPlayer();

            if (mediaPlayer != null && currentTrack != null) {

				String datasourceUri;
            	// A positive id means a MediaStore row, played through its content URI. Otherwise
            	// the path field is used as the source, because createTrackFromPath-based items
            	// carry their location there, as setDataSourceAndPrepare also assumes.
            	if (currentTrack.id > 0) {
                    datasourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + currentTrack.id;
            	} else {
                    datasourceUri = currentTrack.path;
            	}

                try {
					// Both id-based content URIs and stored paths go through setDataSource with a
					// Uri; for example, id 42 becomes the external audio content URI followed by
					// "/42".
					mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(datasourceUri));
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setOnErrorListener(errorListener);
					mediaPlayer.setOnInfoListener(infoListener);
					if (uriAudio) {
						// Buffering updates are wanted only for URI playback.
						mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
					}
					// This prepare blocks, even for URI playback.
					mediaPlayer.prepare();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
					stopPlayback();
					return;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
					stopPlayback();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
					stopPlayback();
					return;
				} catch (Throwable e) {
					eventHandler.sendEmptyMessage(EVENT_PLAY_FAILED);
					stopPlayback();
					return;
				}
				// 準備完了を知らせるハンドラ
				eventHandler.sendEmptyMessage(EVENT_PLAY_PREPARED);
				// PLAYSTATE_CHANGE and PLAY_INFO_CHANGE let listeners redraw their state and track
				// details once the player is ready.
				eventHandler.sendEmptyMessage(EVENT_PLAY_CHANGE);
				// レジュームしたときの再生開始位置を指定
				if (resumePosition > 0) {
					// For example, a saved position of 30000 seeks to 30 seconds; it is cleared at
					// once, so the next track starts at 0.
					seekTo(resumePosition);
					resumePosition = 0;
				}
				// A media-button start plays even if the saved state was paused; the flag is
				// cleared so it applies only once.
				if(wasPlaying || mediaButtonTriggered) play();
				mediaButtonTriggered = false;

				// イコライザー初期化
				if (MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
					initAudioEffect();
				}
				return;
            } else {
				// With no track to play, the saved state is cleared for queue playback, and a stop
				// broadcast is sent 200 ms later.
				if(!uriAudio){
					MediaExplorerSetting.clearNowPlaying(PlaybackService.this);
				}
				eventHandler.sendEmptyMessageDelayed(EVENT_PLAY_STOP, 200);
            }
            // Reached only from the else branch, because the success path and every catch return
            // earlier.
            stopPlayback();
    	}
    };

	/**
	 * Finds a MediaStore audio URI for a file by comparing names only, not folders; it returns
	 * null when no row matches or the query fails.
	 */
	private Uri findAudioUri(File targetFile, Context context) {
		String name = targetFile.getName();

		String[] columns = new String[] {
			MediaStore.Audio.AudioColumns._ID,
			MediaStore.Audio.AudioColumns.DISPLAY_NAME
		};
		Cursor cursor = context.getContentResolver().query(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			columns,
			null, null, null);

		if (cursor != null) {
			int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
			int displayNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME);

			// The scan stops at the first row whose display name equals the file name.
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumnIndex);
				String displayName = cursor.getString(displayNameColumnIndex);

				if (name.equals(displayName)) {
					return Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						String.valueOf(id));
				}
			}
		}

		return null;
	}
    
    /**
     * アンドロイド OSの再生をエラー時 イベントイベントリスナー
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Logger.error("PlaybackService", "onError! what="+String.valueOf(what)+" extra="+String.valueOf(extra));
			// Only what values -38 and MEDIA_ERROR_SERVER_DIED are handled here; they end the
			// service and suppress completion.
			switch (what) {
			case -38:
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				if(!uriAudio){
					MediaExplorerSetting.clearNowPlaying(PlaybackService.this);
				}
				playable = false;
				eventHandler.sendEmptyMessageDelayed(EVENT_PLAY_STOP, 200);
				clearNotification();
				stopSelf();
				// Returning true marks the error as handled, so the player does not go on to call
				// the completion listener.
				return true;
			default:
				// Returning false lets MediaPlayer call completionListener, so other errors move
				// on to the next track through playNext, or end URI playback.
				return false;
			}
		}
	};
	
    /**
     * アンドロイド OSの再生イベントイベントリスナー
     */
	private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		// Info events are only logged; returning false marks them as not handled.
		@Override
		public boolean onInfo(MediaPlayer mediaPlayer, int whatInfo, int extra) {
			Logger.info("PlaybackService", "onInfo what="+String.valueOf(whatInfo)+" extra="+String.valueOf(extra));
			return false;
		}
	};

	/**
	 * Through stopForegroundCompat, which passes true so the notification is removed along with
	 * the foreground state.
	 */
	private void clearNotification() {
		stopForegroundCompat(NOTIFICATION_ID);
	}

	/**
	 * Builds the ongoing playback notification from the current track. Tapping it opens
	 * AudioPlayActivity with ResetAudio false and the current filePath.
	 */
	private Notification buildNotification() {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_notifycation_black);
		views.setTextViewText(R.id.text_audiotitle, getTrackTitle());
		views.setTextViewText(R.id.text_artistname, getArtistName());
		views.setTextViewText(R.id.text_albumname, getAlbumTitle());

		// The album-art URI is used only when a query for it returns rows; otherwise a transparent
		// image fills the space.
		if (hasAlbumArt()) {
			views.setImageViewUri(R.id.image_albumimg, ContentUris.withAppendedId(albumArtUri, getAlbumId()));
		} else {
			views.setImageViewResource(R.id.image_albumimg, R.drawable.transparent_background);
		}

		final Intent nowPlayingIntent = new Intent(PlaybackService.this, AudioPlayActivity.class);
		nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nowPlayingIntent.putExtra("Notification", true);
		nowPlayingIntent.putExtra("ResetAudio", false);
		nowPlayingIntent.putExtra("intent file path", filePath);

		// As a side effect, this saves whether the notification belongs to URI playback.
		MediaExplorerSetting.putPrefBoolean(PlaybackService.this, "isUriAudio", uriAudio);

		Notification notification;
		// Android O and later need a notification channel; older versions build a legacy
		// Notification marked as an ongoing event.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = MediaExplorer.getNotificationChannelId(PlaybackService.this);
			notification = new Notification.Builder(PlaybackService.this, channelId)
					.setContent(views)
					.setSmallIcon(R.drawable.infobaricon24)
					.setContentIntent(PendingIntent.getActivity(PlaybackService.this, 0, nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT))
					.build();
		} else {
			notification = new Notification();
			notification.contentView = views;
			// FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent whose extras are
			// replaced by each rebuild.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.icon = R.drawable.infobaricon24;
			notification.contentIntent = PendingIntent.getActivity(PlaybackService.this, 0 , nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return notification;
	}

	/**
	 * Steps back with wraparound: with 5 rows, index 0 goes to 4 and index 3 to 2; with no cursor,
	 * the index simply drops by one.
	 */
	private void selectPrevious() {
		// 再生インデックスを前に戻す
		setPlayIndex(((cursor == null || getPlayIndex() - 1 >= 0) ? getPlayIndex() : cursor.getCount()) - 1);
	}

	/**
	 * Steps forward with wraparound: with 5 rows, index 4 goes to 0; with no cursor, the index
	 * resets to 0.
	 */
	private void selectNext() {
		setPlayIndex((cursor != null && getPlayIndex() + 1 < cursor.getCount()) ? getPlayIndex() + 1 : 0);
	}

	/**
	 * Turns a shuffle position back into a real row when the last resolution used shuffle, so that
	 * for example position 0 in [2, 0, 1] becomes row 2 before a non-shuffle step.
	 */
	private void syncShuffleIndex() {
		// もし現在シャッフル中の場合は
		if (usingShuffleOrder && shuffleOrder != null) {
			// シャッフル順の位置を実際のインデックスに置き換える
			setPlayIndex(shuffleOrder.get(getPlayIndex()));
		}
	}

	/**
     * 検索コマンドは何もしない
     */
	private void handleSearchCommand() {
	}

	/**
	 * The cast assumes every track is an ExtendedMediaItem, which loadCurrentTrack and
	 * createTrackFromPath both return.
	 */
	public String getArtistName() {
		return currentTrack != null ? ((MediaQueryHelper.ExtendedMediaItem) currentTrack).artist : "";
	}

	public String getTrackTitle() {
		return currentTrack != null ? ((MediaQueryHelper.ExtendedMediaItem) currentTrack).title : "";
	}

	/**
	 * An album id of -1 skips the query, and a failed query counts as having no art.
	 */
	private boolean hasAlbumArt() {
		int albumId = getAlbumId();
		if (albumId != -1) {
			Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			// カーソルの生成成否判定
			if (cursor != null) {
				boolean hasArt = cursor.getCount() > 0;
				cursor.close();
				return hasArt;
			}
		}
		return false;
	}

	/**
	 * No null check is made, so this requires a loaded track, as buildNotification has when
	 * startPlayback calls it.
	 */
	public int getAlbumId() {
		return currentTrack.albumId;
	}

	public String getAlbumArt() {
		return ((MediaQueryHelper.ExtendedMediaItem) currentTrack).albumArt;
	}

	public String getAlbumTitle() {
		return currentTrack != null ? ((MediaQueryHelper.ExtendedMediaItem) currentTrack).album : "";
	}

	/**
	 * Returns -1 when there is no player or the reflective call fails; initAudioEffect treats any
	 * value of 0 or below as no session.
	 */
	public int getAudioSessionId() {
		int sessionId = -1;
		String message;
		if (mediaPlayer == null) {
			message = "getAudioSessionId : FAILURE";
		} else {
			// getAudioSessionId はリフレクションで呼び出す
			try {
				// The session id is fetched by reflection, so the code still runs on platforms
				// whose MediaPlayer lacks the method.
				sessionId = (Integer) mediaPlayer.getClass().getMethod("getAudioSessionId", (Class<?>[]) null)
						.invoke(mediaPlayer, (Object[]) null);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			message = "getAudioSessionId : " + sessionId;
		}
		Logger.info("PlaybackService", message);
		return sessionId;
	}

	/**
	 * URI playback and an empty or missing cursor both report a size of 1.
	 */
	public int getPlaylistSize() {
		return (cursor != null && cursor.getCount() >= 1 && !uriAudio) ? cursor.getCount() : 1;
	}

	/**
	 * The position is 1-based and shuffle-aware: index 0 with order [2, 0, 1] reports 3, and URI
	 * playback always reports 1.
	 */
	public int getPlaylistPosition() {
		return uriAudio ? 1 : ((usingShuffleOrder && shuffleOrder != null) ? shuffleOrder.get(getPlayIndex()) : getPlayIndex()) + 1;
	}

	/**
	 * A missing track and an item without a database row both report -1.
	 */
	public int getCurrentTrackId() {
		return currentTrack != null ? ((currentTrack.id > 0) ? currentTrack.id : -1) : -1;
	}

	/**
	 * The player's duration is preferred; the duration stored with the track is used when there is
	 * no player or the player rejects the call.
	 */
	public long getDuration() {
		long duration;
		duration = currentTrack != null ? currentTrack.duration : 0;
		if (mediaPlayer != null) {
			try {
				// Called on a player in the wrong state, getDuration throws IllegalStateException,
				// which leaves the stored duration.
				duration = mediaPlayer.getDuration();
			} catch (IllegalStateException e) {
				Logger.debug("PlaybackService", "mMediaPlayer is reset.", e);
			}
		}
		return duration;
	}

	public String getMimeType() {
		return currentTrack != null ? currentTrack.mimeType : "";
	}

	public float getFileSize() {
		return currentTrack != null ? currentTrack.size : 0;
	}

	/**
	 * Reports false both with no player and when the player is in a state that rejects isPlaying.
	 */
	public synchronized boolean isPlaying() {
		boolean playing = false;
    	if (mediaPlayer != null) {
	        try {
				playing = mediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				Logger.debug("PlaybackService", "mMediaPlaye is reset", e);
			}
    	}
		return playing; 
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Every client binds to the same stub, which forwards to this instance.
		return binder;
	}

	/**
     * 再生処理を中断 
     */
	public void pausePlayback() {
        // Saves the state that the restore branch of onStart reads back, so a restarted service
        // comes back on the same track and queue.
        if(!uriAudio && currentTrack != null){
        	SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
            editor.putString("key_audio_nowplaying_file_path", filePath);
            editor.putInt("key_audio_nowplaying_id", currentTrack.id);
            editor.putString("key_audio_uripath", uriPath);
            editor.putInt("key_audio_application_mode", applicationMode);
            editor.putString("key_nowplaying_sortname", sortName);
            // Saves the position so a restored service resumes mid-track. A released player leaves
            // the position saved before.
            if (mediaPlayer != null) editor.putInt("key_nowplaying_currentposition", mediaPlayer.getCurrentPosition());
            editor.commit();
        }
		
		// paused tells a user pause apart from a call pause; phoneStateListener resumes after a
		// call only while it is false.
		paused = true;

		// Android O 未満では通知を消す
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Before Android O the notification is removed on pause; on O and later the foreground
			// notification stays.
			clearNotification();
        }
        
        // The pause broadcast is sent only after the player actually paused.
        try {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				eventHandler.sendEmptyMessage(EVENT_PLAY_PAUSE);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			// 再生状態のハンドラ（ボタンなどのUI表示を変更するためのハンドラ）
    		eventHandler.sendEmptyMessage(EVENT_PLAY_PREPARED);
    		// The finally block updates listeners, the widget and key_nowplaying even when there
    		// was no player or pausing failed.
    		widgetProvider.onPlaybackStateChanged(this, 0);
            MediaExplorerSetting.putPrefBoolean(PlaybackService.this, "key_nowplaying", isPlaying());
	        Logger.info("PlaybackService", "playback pause");
        }
	}

	/**
     * ブロードキャストメッセージを受信するレシーバ
     */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		// Handles widget refresh requests and the external "pause" command; both actions come from
		// the filter registered in onCreate.
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getAction();

			if (command.equals(APPWIDGETUPDATE)) {
				// ウィジェットのリフレッシュ
				int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				widgetProvider.refreshWidgetViews(PlaybackService.this, appWidgetIds);
			} else if(command.equals(SERVICECMD)){
				String cmd = intent.getStringExtra("command");
				// Any command value other than "pause" is ignored.
				if (cmd.contentEquals("pause")) {
					pausePlayback();
				}
			}
		}
	};

	/**
	 * Pauses playback for ringing and active calls, and resumes after the call only if the user
	 * had not paused it.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		@SuppressWarnings({"deprecation", "MissingPermission"})
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			// 通話が終了し受話器が置かれた
			case TelephonyManager.CALL_STATE_IDLE:
				// ユーザーが一時停止していなければ再開
				if (mediaPlayer != null && !isPlaying() && !paused) {
					// For example, music playing, then a ringing call, then idle resumes playback;
					// a user pause sets paused, so idle leaves playback stopped.
					play();
				}
				break;

			// 電話中（着信・発信）
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Pausing and offhook are handled the same way.
				if (isPlaying()) {
					pausePlayback();
					// pausePlayback set paused to true, so it is cleared here to mark this as a
					// call pause that the idle state may resume.
					paused = false;
				}
				break;

			// 着信中
			case TelephonyManager.CALL_STATE_RINGING:
				if (isPlaying()) {
					pausePlayback();
					paused = false;
				}
				break;
			}
		}
	};

	/**
	 * Returns 0 when there is no player.
	 */
	public long getPosition() {
		if(mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	/**
	 * Moves playIndex according to the play mode, loads the track and prepares it, keeping the
	 * paused state. It locks the instance so it does not overlap startPlayback or playPrevious.
	 */
	public void playNext() {
		synchronized (this) {
			int playmode = getPlayMode();
			// REPEAT_CURRENT keeps the same row, only changing a shuffle position into its real
			// row, so the same track loads again.
			if (playmode == REPEAT_CURRENT) {
        		syncShuffleIndex();
			} else if (playmode == REPEAT_ALL) {
                syncShuffleIndex();
                selectNext();
			} else if (playmode == SHUFFLE) {

				// If the last resolution was not shuffled, the real row is turned into its
				// position in shuffleOrder; stepping that position forward and resolving again
				// gives the next shuffled row.
				if (!usingShuffleOrder) setPlayIndex(shuffleOrder.indexOf(getPlayIndex()));
				selectNext();

			} else if (playmode == NORMAL) {
				syncShuffleIndex();
				
				// NORMAL stops at the end of the list: with 5 rows, a next from index 4 ends the
				// service.
				if (getPlayIndex() + 1 >= cursor.getCount()) {
    				eventHandler.sendEmptyMessage(EVENT_PLAY_STOP);
	                stopPlayback();
                    return;
				}
				setPlayIndex(getPlayIndex() + 1);
			} else if (playmode == STOP_AFTER_CURRENT) {
				// STOP_AFTER_CURRENT ends the service instead of moving on; any other mode value
				// leaves the index as it is and reloads that track.
				eventHandler.sendEmptyMessage(EVENT_PLAY_STOP);
		        stopPlayback();
	            return;
			}

			// トラックを読み込む
			currentTrack = loadCurrentTrack();

        	// stopPlayback is called, but prepareTrack still runs and fails into its own error
        	// handling when the player is gone.
        	if (currentTrack == null) stopPlayback();

        	// Passing paused keeps a paused session paused, with the next track prepared but not
        	// started.
        	prepareTrack(paused);
        	widgetProvider.onPlaybackStateChanged(this, 1);
        	return;
		}
	}

	/****
	 * 前の曲に戻す際の処理
	 * 単に音楽ファイルを切り替えるのみ
	 */
	public void playPrevious() {
        // Mirrors playNext, except that NORMAL stays at row 0 instead of stopping, and
        // STOP_AFTER_CURRENT reloads the current track.
        synchronized (this) {
			int playmode = getPlayMode();
			if (playmode == REPEAT_CURRENT) {
    			syncShuffleIndex();
			} else if (playmode == REPEAT_ALL) {
    			syncShuffleIndex();
    			selectPrevious();
			} else if (playmode == SHUFFLE) {
				// The same change from row to shuffle position as in playNext, then a step back
				// with wraparound.
				if (!usingShuffleOrder) {
					setPlayIndex(shuffleOrder.indexOf(getPlayIndex()));
				}
				selectPrevious();
			} else if (playmode == NORMAL) {
    			syncShuffleIndex();
				
				// For example, a previous from index 0 stays on index 0 and reloads the first
				// track.
				if(getPlayIndex() -1 < 0) {
					setPlayIndex(0);
				} else {
					setPlayIndex(getPlayIndex() - 1);
				}
	        }
			
			// トラックを読み込む
			currentTrack = loadCurrentTrack();
	        
			if (currentTrack == null) stopPlayback();

	        // The track is reloaded through prepareTrack on the existing player, so listeners set
	        // in prepareRunnable stay attached.
	        prepareTrack(paused);
	    }

        // This widget update runs outside the lock, after the switch.
        widgetProvider.onPlaybackStateChanged(this, 2);	
	}
	
    /****
     * 現在の音楽ファイルを頭出しする 
     * 現在の音楽ファイルを単に再読込するのみ
     */
	public void reloadPlaylist() {
		// The cursor is closed first, because queryPlaylist replaces it in modes 0 and 1.
		if (cursor != null) {
			cursor.close();
		}
		
    	// プレイリストを取得
		queryPlaylist(-1);
	    
		// クエリ結果からカレントトラック情報を取得 
		// トラックを読み込む
		currentTrack = loadCurrentTrack();

    	// Passing -1 to queryPlaylist means the row is found again by filePath, or playback falls
    	// back to row 0.
    	if (currentTrack == null) stopPlayback();

    	// Unlike playNext, this rebuilds the player through prepareRunnable, so wasPlaying and the
    	// resume position apply again.
    	prepareHandler.post(prepareRunnable);
    	
    	return;
	}

	public long seekTo(long whereto) {
		// Without a player nothing is sought.
		if (mediaPlayer == null) return -1;
		// The position is cast to int; for example, 65000 seeks to 1 minute 5 seconds.
		mediaPlayer.seekTo((int) whereto);

		// A seek while paused during queue playback is saved, so a restored service resumes from
		// the new position.
		if (!isPlaying() && !uriAudio) {
			MediaExplorerSetting.putPrefInt(PlaybackService.this, "key_nowplaying_currentposition", mediaPlayer.getCurrentPosition());
		}
		return whereto;
	}

	/**
     * 再生を開始
     */
	public void play() {
		// Clearing paused first means that phoneStateListener may resume this playback after a
		// call.
		paused = false;
		
        Logger.info("PlaybackService", "playback start");

		// 再生操作
		startPlayback();
	}

	/**
     * 再生を停止
     * １．ファイルを閉じる
     * ２．通知をキャンセル
     * ３．サービスのインテントをストップする
     */
	public void stopPlayback() {

		// Stopping always removes the notification and marks the service unplayable before the
		// player goes.
		clearNotification();

		playable = false;

    	// The finally block clears the static player even when stop throws, so later calls see no
    	// player.
    	if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				mediaPlayer = null;
			}
		}

        // The widget is updated before the service stops itself; onDestroy then runs once the
        // system destroys the service.
        widgetProvider.onPlaybackStateChanged(this, 0);

		// サービスを停止
		stopSelf();
	}

	/**
	 * Restarts the current track if it has played past the threshold and returns true; otherwise
	 * it returns false so the caller can move to the previous track.
	 */
	public boolean rewindIfPastThreshold() {
		if (mediaPlayer == null) {
			return false;
		}

		int duration = mediaPlayer.getDuration();
		int elapsed = mediaPlayer.getCurrentPosition();
		// && binds tighter than ||. For example, a 180000 ms track at 6000 ms rewinds while one at
		// 3000 ms does not, and an 8000 ms track rewinds from 1500 ms.
		if (duration >= REWIND_MIN
				&& elapsed >= REWIND_THRESHOLD
				|| duration < REWIND_MIN
				&& elapsed >= SHORT_REWIND_THRESHOLD) {

			// A rewind while paused during queue playback also resets the saved position to 0.
			mediaPlayer.seekTo(0);

			if (!isPlaying() && !uriAudio) {
				MediaExplorerSetting.putPrefInt(this, "key_nowplaying_currentposition", 0);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * stopForeground(true) removes the foreground state and its notification; without the method,
	 * the notification is just cancelled.
	 */
	void stopForegroundCompat(int id) {
		if (stopForegroundMethod != null) {
			// The argument array is a reused field, so the invoke call relies on the service's
			// single calling thread.
			stopForegroundArgs[0] = Boolean.TRUE;
			try {
				stopForegroundMethod.invoke(this, stopForegroundArgs);
			} catch (InvocationTargetException e) {
				Logger.warn("PlaybackService", "Unable to invoke stopForeground");
			} catch (IllegalAccessException e) {
				Logger.warn("PlaybackService", "Unable to invoke stopForeground");
			}
			return;
		}

		// This fallback runs only when the reflective lookup in onCreate failed.
		notificationManager.cancel(id);
	}

	/**
	 * Calls startForeground by reflection where it exists, otherwise only posts the notification,
	 * so the service is then not marked as foreground.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// startForeground が取得できていればそれを使う
		if (startForegroundMethod != null) {
			startForegroundArgs[0] = Integer.valueOf(id);
			startForegroundArgs[1] = notification;
			try {
				startForegroundMethod.invoke(this, startForegroundArgs);
			} catch (InvocationTargetException e) {
				Logger.warn("PlaybackService", "Unable to invoke startForeground");
			} catch (IllegalAccessException e) {
				Logger.warn("PlaybackService", "Unable to invoke startForeground");
			}
			return;
		}

		// 取得できない場合は通知のみ
		notificationManager.notify(id, notification);
	}

	/**
	 * The player is static, so this gives other classes the same instance; it is null whenever
	 * nothing is loaded.
	 */
	public static MediaPlayer getPlayer() {
		return mediaPlayer;
	}

	/**
	 * Called by prepareRunnable after each successful prepare, so every new player session gets
	 * the equalizer.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initAudioEffect() {
		// The equalizer is attached to the player's audio session; with no valid session id it is
		// skipped.
		int sessionId = getAudioSessionId();
		if (sessionId <= 0) {
			return;
		}

		audioEffect = EqualizerWrapper.initialize(sessionId);
		// 前回のプリセットを適用
		int preset = audioEffect.getSavedPreset(getApplicationContext());
		// The preset saved earlier is applied again, so a new player sounds the same as the
		// previous one.
		audioEffect.applyPreset(getApplicationContext(), preset);
	}
}
