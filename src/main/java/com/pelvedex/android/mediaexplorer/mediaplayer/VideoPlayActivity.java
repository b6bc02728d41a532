/*
 * Plays one video in a VideoView and, when the video belongs to the device media library, lets the
 * user step through a list of library videos under a numeric play mode. onCreate reads the intent
 * URI and classifies it: http and rtsp are streams, and a file: URI is mapped to its MediaStore
 * content URI. It then reads any stored bookmark, loads filter and sort values from intent extras
 * or saved preferences, queries the list cursor, and finally builds the views and starts playback.
 * The list index, the shuffled index list and the random flag are shared by the skip logic:
 * skipTrack moves the index through advanceByMode or retreatByMode, and restartPlayback loads the
 * row at that index. A Handler carries the delayed control-hide and resume-start runnables, and
 * showControl, onError and onPause clear them all. Bookmarks are written to MediaStore on pause,
 * on completion and on leaving with the back key.
 */
package com.pelvedex.android.mediaexplorer.mediaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelvedex.android.mediaexplorer.BaseActivity;
import com.pelvedex.android.mediaexplorer.HelpActivity;
import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.MediaSeekBarController;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class VideoPlayActivity extends BaseActivity implements
		View.OnClickListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener {

	private static final String TAG = "VideoPlayActivity";

	private VideoView videoView = null;
	/**
	 * Created lazily by initViews or showControl; hideControl and the tap listener use it without
	 * a null check, so it must exist before any control tap arrives.
	 */
	private MediaSeekBarController controlOverlay = null;
	/**
	 * Row being played: rebuilt from the list cursor in restartPlayback or from the bookmark query
	 * in readBookmark, or set to a placeholder for http and rtsp streams in initFromUri.
	 */
	private MediaQueryHelper.MediaItem currentItem = null;
	/**
	 * Starts as the intent data; initFromUri swaps a file: URI for its MediaStore content URI, and
	 * restartPlayback replaces it with the row's content URI when stepping through the list.
	 */
	private Uri videoUri;
	/**
	 * False only for http and rtsp streams; it gates bookmarks, the list cursor, play-mode
	 * persistence and the delete menu item.
	 */
	private boolean fromLibrary = true;
	private Toast toast = null;
	/**
	 * Bookmark in milliseconds read at start; a value above 0 sends resumePlayback down the resume
	 * path.
	 */
	private int resumePosition = 0;
	/**
	 * Position saved by onPause; -1 means nothing to restore, so onWindowFocusChanged reloads the
	 * video only after a pause.
	 */
	private int pausePosition = -1;
	private boolean wasPlaying = false;
	private String fileInfo = null;
	private float fileSize = 0;
	/**
	 * List of library videos the user steps through; null for streams or when no list query
	 * applies, and then the list buttons are hidden.
	 */
	Cursor cursor = null;
	ImageView playModeButton;
	TextView playCountText;
	private boolean fromExplorer = false;

	/**
	 * Posts the delayed control-hide and resume-start runnables; cancelScheduledHide clears every
	 * pending one at once.
	 */
	private final Handler handler = new Handler();
	/**
	 * Row indexes 0 to count-1 in shuffled order, built once per activity by buildShuffleOrder.
	 */
	private ArrayList<Integer> shuffleOrder;
	private BroadcastReceiver mediaReceiver = null;

	/** ランダム再生でもまだ未再生の動画を効率的に抜き出すためのポジション保持 */
	private int shuffledPosition;
	/**
	 * True while the last skip used play mode 768; read and written under the activity lock
	 * through isRandom and updateRandomState.
	 */
	private boolean shuffled;
	/**
	 * Row index of the current video in the list cursor, or -1 when there is no cursor; loadCursor
	 * sets it from the URI, and moveNext and movePrevious move it.
	 */
	private int position;
	private String dateFilter; // 年月日指定
	private String bucketFilter; // バケット指定
	private String sortMode; // ソートモード

	private MediaQueryHelper mediaQuery = MediaQueryHelper.getInstance();

	/**
	 * 削除確定時のダイアログ
	 */
	private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 削除処理
			MediaExplorerUtils.deleteMediaFile(currentItem.getFilePath(),
					1, VideoPlayActivity.this);
			// Closes the player once the deletion call returns.
			finish();
		}
	};

	/**
	 * 削除取消時のダイアログ
	 */
	private DialogInterface.OnClickListener resetIconListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 再生ボタンに戻す
			controlPlayback(1);
			// Cancelling the delete undoes the pause made in onMenuItemSelected: playback restarts
			// and the button goes back to the stop icon shown while playing.
			ImageView view = (ImageView) findViewById(R.id.btn_play);
			view.setImageResource(getPlayButtonIcon(getApplicationContext(),
					false));
		}
	};

	private View.OnClickListener controlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.layout_videocontrol) {
				// A tap on the visible bar restarts its hide timer and a tap on the base toggles
				// it.
				if (controlOverlay.getVisibility() == View.VISIBLE) {
					showControl();
				}
			}
			if (v.getId() == R.id.layout_mediabase) {
				if (controlOverlay.getVisibility() == View.VISIBLE) {
					hideControl();
				} else {
					showControl();
				}
			}
		}
	};

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			// When a library video completes, its bookmark is cleared first so that the next
			// launch does not offer to resume at the end. The play mode then decides the next
			// step; for streams (mode 1280) that closes the activity.
			if (fromLibrary)
				saveBookmark(0); // ライブラリから呼び出された場合、再生位置を先頭に戻す
			skipTrack(5);
		}
	};

	/**
	 * コントローラを表示する
	 */
	private void showControl() {
		Logger.debug(TAG, "showControl");
		// Clearing pending callbacks first keeps an older hide timer from closing the bar right
		// after it is shown; it also drops a resume start posted by the resume dialog.
		cancelScheduledHide();
		// The overlay is normally built in initViews; this covers a call that arrives before that.
		if (controlOverlay == null) {
			// コントローラの描画
			controlOverlay = new MediaSeekBarController(
					getApplicationContext(), videoView,
					(LinearLayout) findViewById(R.id.layout_videocontrol),
					fromLibrary);
			controlOverlay.setControlClickListener(this);
		}
		controlOverlay.cancelHide();

		// The play button shows the play icon while paused and the stop icon while playing;
		// getPlayButtonIcon with false returns the stop drawable.
		ImageView button = (ImageView) findViewById(R.id.btn_play);
		if (button != null) {
			// Only when the bar was hidden is the icon set for both states and the bar shown; when
			// the bar is already visible, the icon is updated only for a paused video.
			if (controlOverlay.getVisibility() != View.VISIBLE) {
				if (videoView.isPlaying()) {
					button.setImageResource(getPlayButtonIcon(this, false));
				} else {
					button.setImageResource(getPlayButtonIcon(this, true));
				}
				controlOverlay.showControls();
			} else {
				if (!videoView.isPlaying()) {
					button.setImageResource(getPlayButtonIcon(this, true));
				}
			}
		}

		// 一定時間後に表示を消す
		hideControlDelayed(3000);
	}

	/**
	 * ビデオを最初から再生開始する
	 */
	private void restartPlayback() {
		// With a list, the row at the current index is loaded; without one the same videoUri is
		// reloaded, which is how replay and previous work for a stream.
		if (fromLibrary) {
			// -1 comes from moveNext or movePrevious when there is no cursor; either case closes
			// the player.
			if (position == -1 || cursor == null) {
				finish();
				return;
			}
			int gotoPosition = position;
			// In random mode the loaded row is the slot at which position sits in shuffleOrder,
			// not position itself: with shuffleOrder [2, 0, 1] and position 0, shuffledPosition is
			// 1, so row 1 plays.
			if (isRandom()) {
				gotoPosition = shuffledPosition;
			}
			cursor.moveToPosition(gotoPosition);
			showPlayCount(gotoPosition);
			currentItem = buildCurrentItem(cursor);
			// A row id of 0 or less keeps the previous videoUri.
			long id = cursor.getLong(cursor
					.getColumnIndex(MediaStore.Video.Media._ID));
			if (id > 0) {
				videoUri = ContentUris
						.withAppendedId(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								id);
			}
		}
		videoView.seekTo(0);
		videoView.setVideoURI(videoUri);
		controlPlayback(1);
	}

	private void resumePlayback() {
		// A positive bookmark is either confirmed through dialog 512, whose buttons start
		// playback, or sought to at once when the confirmation preference is off.
		if (resumePosition > 0) {
			if (MediaExplorerSetting.getPrefBoolean(this,
					"key_preference_video_replay_dailog", true)) {
				// 再生確認ダイアログを表示する
				showDialog(512);
				// Returning here leaves playback stopped until a dialog button is pressed.
				return;
			}
			videoView.seekTo(resumePosition);
		}
		controlPlayback(1);
	}

	private void cancelScheduledHide() {
		// Passing null removes every callback and message on this handler, not just the hide
		// timer.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 *ファイル情報を生成する
	 */
	private void buildFileInfo() {
		// Used for http streams, which have no database row: title and duration come from the URI
		// and the VideoView, and size, date taken and MIME type show a dash.
		fileInfo = buildTitleText() + "\n" + buildDurationText() + "\n"
				+ getString(R.string.file_info_size) + "－" + "\n"
				+ getString(R.string.file_info_takendate) + "－" + "\n"
				+ buildPathText() + "\n"
				+ getString(R.string.file_info_mime) + "－";
	}

	private int getPlayModeIcon(Context context, int playmode) {
		SharedPreferences prefer = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The colour preference is stored as a string and parsed here; a value that is not a
		// number throws NumberFormatException.
		int color = Integer.valueOf(prefer.getString(
				"key_preference_coloration", "0")); // 0:標準 1:黒 5:パステル

		int ret = 0;
		// Mode codes map to icons as follows: 1024 gets 1repeat, 512 allrepeat, 768 random, 1280
		// 1play and 256 allplay. An unknown code falls back to a 1repeat icon, and an unknown
		// colour to the standard 1repeat icon.
		switch (color) {
		case 0:
			if (playmode == 1024) {
				ret = R.drawable.play_selector_1repeat;
			} else if (playmode == 512) {
				ret = R.drawable.play_selector_allrepeat;
			} else if (playmode == 768) {
				ret = R.drawable.play_selector_random;
			} else if (playmode == 1280) {
				ret = R.drawable.play_selector_1play;
			} else if (playmode == 256) {
				ret = R.drawable.play_selector_allplay;
			} else {
				ret = R.drawable.play_selector_1repeat;
			}
			break;
		case 1:
			if (playmode == 1024) {
				ret = R.drawable.black_play_selector_1repeat;
			} else if (playmode == 512) {
				ret = R.drawable.black_play_selector_allrepeat;
			} else if (playmode == 768) {
				ret = R.drawable.black_play_selector_random;
			} else if (playmode == 1280) {
				ret = R.drawable.black_play_selector_1play;
			} else if (playmode == 256) {
				ret = R.drawable.black_play_selector_allplay;
			} else {
				ret = R.drawable.black_play_selector_1repeat;
			}
			break;
		case 5:
			if (playmode == 1024) {
				ret = R.drawable.pastel_play_selector_1repeat;
			} else if (playmode == 512) {
				ret = R.drawable.pastel_play_selector_allrepeat;
			} else if (playmode == 768) {
				ret = R.drawable.pastel_play_selector_random;
			} else if (playmode == 1280) {
				ret = R.drawable.pastel_play_selector_1play;
			} else if (playmode == 256) {
				ret = R.drawable.pastel_play_selector_allplay;
			} else {
				ret = R.drawable.black_play_selector_1repeat;
			}
			break;
		default:
			ret = R.drawable.play_selector_1repeat;
			break;
		}

		return ret;
	}

	/**
	 * 再生停止ボタンのアイコンを返す
	 *
	 * @param context
	 *            コンテキスト
	 * @param isPlay
	 *            再生中かどうか
	 * @return アイコンのID
	 */
	private int getPlayButtonIcon(Context context, boolean isPlay) {
		SharedPreferences prefer = PreferenceManager
				.getDefaultSharedPreferences(context);
		int color = Integer.valueOf(prefer.getString(
				"key_preference_coloration", "0")); // 0:標準 1:黒 5:パステル

		int ret = 0;
		switch (color) {
		case 0:
			// true gives the play drawable and false the stop drawable; callers pass false while
			// the video is playing.
			if (isPlay) {
				ret = R.drawable.btn_player_play;
			} else {
				ret = R.drawable.btn_player_stop;
			}
			break;
		case 1:
			if (isPlay) {
				ret = R.drawable.black_btn_player_play;
			} else {
				ret = R.drawable.black_btn_player_stop;
			}
			break;
		case 5:
			if (isPlay) {
				ret = R.drawable.pastel_btn_player_play;
			} else {
				ret = R.drawable.pastel_btn_player_stop;
			}
			break;
		default:
			ret = R.drawable.play_selector_1repeat;
			break;
		}

		return ret;
	}

	private static int getIntSafe(Cursor cursor, int index) {
		// A value that cannot be read as an integer yields 0 instead of throwing, so readBookmark
		// sees it as no bookmark or zero duration.
		try {
			return cursor.getInt(index);
		} catch (SQLiteException | NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * フィルタ条件に応じた一覧Cursorを取得する
	 * 
	 * @return フィルタ条件に応じた一覧Cursor
	 */
	private Cursor queryByFilter(MediaQueryHelper query) {
		// The bucket filter wins when both are set. Bucket and date queries use the sortMode
		// field, but the unfiltered query takes its order from the key_video.sortmode preference,
		// defaulting to the title column.
		if (bucketFilter != null && bucketFilter.length() > 0) {
			// バケットによる絞込が指定されている場合、指定されたバケット内の動画を絞り込む
			return query.queryVideosByBucket(getApplicationContext(),
					bucketFilter, sortMode);
		} else if (dateFilter != null && dateFilter.length() > 0) {
			// 日付による絞込が指定されている場合、指定された日付の動画を絞り込む
			return query.queryVideosByDate(getApplicationContext(),
					dateFilter, sortMode);
		} else {
			// どちらも指定されていない場合は、すべての動画を取得する
			String sort = MediaExplorerSetting.getPrefString(
					getApplicationContext(),
					"key_video.sortmode",
					MediaStore.Video.VideoColumns.TITLE);
			return query.queryVideos(getApplicationContext(), sort);
		}
	}

	private Cursor queryFromUri(boolean continueLast, MediaQueryHelper query) {
		// Without a URI there is nothing to look up, and no list is built.
		if (videoUri == null)
			return null;
		String uriString = videoUri.toString();

		// An external MediaStore video opened through a content intent gets the whole list. Any
		// other content URI gives a one-row cursor for that item, and other schemes give no
		// cursor.
		if (uriString.startsWith("content://media/external/video")
				&& getIntent().getScheme().equalsIgnoreCase(
						ContentResolver.SCHEME_CONTENT)) {
			return queryForDisplayList(continueLast, query);
		}

		if (uriString.startsWith("content://")) {
			return getContentResolver().query(videoUri,
					mediaQuery.getVideoProjection(), null, null, null);
		}

		return null;
	}

	private MediaQueryHelper.MediaItem buildCurrentItem(Cursor cursor) {
		// Indexes come from getColumnIndex, so the cursor must carry id, title, data, size,
		// duration and MIME type columns.
		int idColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
		int titleColumnIndex = cursor
				.getColumnIndex(MediaStore.MediaColumns.TITLE);
		int dataColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		int sizeColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
		int durationColumnIndex = cursor
				.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
		int mimeTypeColumnIndex = cursor
				.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE);

		String title;
		// With the key_preference_sjis preference on, the title is read as raw bytes and decoded
		// by decodeShiftJis instead of being read as a string.
		if (!MediaExplorerSetting.getPrefBoolean(this,
				"key_preference_sjis", false)) {
			title = cursor.getString(titleColumnIndex);
		} else {
			title = MediaExplorerUtils.decodeShiftJis(cursor
					.getBlob(titleColumnIndex));
		}

		// The cursor's current position is stored with the item; the trailing arguments are 0.
		return new MediaQueryHelper.MediaItem(cursor.getInt(idColumnIndex),
				cursor.getPosition(),
				title,
				cursor.getString(dataColumnIndex),
				cursor.getString(mimeTypeColumnIndex),
				cursor.getFloat(sizeColumnIndex),
				cursor.getLong(durationColumnIndex), 0, 0, 0, 0, 0);
	}

	/**
	 * 移動モードで移動を行う
	 */
	private void advanceByMode(int moveMode) {
		// Only moves the index, and restartPlayback loads the row. 256 steps forward and closes at
		// the end, 512 steps forward and wraps to row 0, and 768 steps forward with wrap-around
		// without restoring the shuffled slot first. 1024 stays on the row last shown, and 1280
		// closes the player.
		switch (moveMode) {
		// Leaving random mode copies the row last shown back into position before stepping, so
		// linear order continues from what the user saw.
		case 256:
			restoreShuffledPosition();
			moveNext(false);
			break;
		case 512:
			restoreShuffledPosition();
			moveNext(true);
			break;
		case 768:
			// 次を取得
			moveNext(true);
			break;
		case 1024:
			restoreShuffledPosition();
			break;
		case 1280:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 現在の位置から移動以外の操作が行われることを想定して、ランダム再生の位置を保持しておく
	 */
	private void updateShuffledPosition() {
		// Does nothing before the shuffled list exists, which is the case whenever there is no
		// cursor.
		if (shuffleOrder == null)
			return;
		if (isRandom()) {
			// shuffledPosition becomes the slot of position inside shuffleOrder, the row
			// restartPlayback loads while random: for shuffleOrder [3, 1, 0, 2] and position 0, it
			// is 2.
			shuffledPosition = shuffleOrder.indexOf(position);
		}
	}

	/**
	 * ランダム再生の位置を復元する
	 */
	private void restoreShuffledPosition() {
		if (shuffleOrder == null)
			return;
		if (isRandom()) {
			// Copies the row shown in random mode back into position so that later linear moves
			// start from it.
			position = shuffledPosition;
		}
	}

	/**
	 * 現在位置を最後に保存しておく
	 */
	private void saveResumePosition() {
		// Streams, and runs without a current item, save nothing.
		if (!fromLibrary || videoView == null || currentItem == null) {
			return;
		}
		int currentPosition = 0;
		Uri uri = ContentUris.withAppendedId(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, currentItem.id);
		// The item's dateAdded field is used as the length compared below; the VideoView duration
		// is used only when that field is 0.
		long duration = currentItem.dateAdded;
		if (duration == 0) {
			duration = videoView.getDuration();
		}
		// Within the last five seconds the bookmark is reset to 0 and no now-playing entry is
		// written. With a 60000 ms video, stopping at 50000 stores 50000, but stopping at 56000
		// stores 0 because 61000 is not below 60000.
		if (videoView.getCurrentPosition() + 5000 < duration) {
			saveNowPlaying(uri);
			currentPosition = videoView.getCurrentPosition();
		}
		saveBookmark(currentPosition);
	}

	/**
	 * 再生番号の表示を更新する
	 */
	private void refreshPlayCount() {
		// A position of -1 hides the counter instead of showing it.
		showPlayCount(position);
	}

	/**
	 * イベントハンドラから呼び出される、動画再生後の共通処理
	 * 
	 * @param mp
	 *            MediaPlayer
	 */
	public void finishPlayback(MediaPlayer mp) {
		// Called from the error dialog; library videos lose their bookmark, so the next start does
		// not offer to resume this file.
		if (fromLibrary) {
			saveBookmark(0);
		}
		// Return to the starting position and show the start image.
		videoView.seekTo(0);
		finish();
	}

	/**
	 * ボタンを押したときに実行されるメソッド
	 * 
	 * @param v
	 *            押下されたボタン
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_play) {
			// The play button toggles. Starting hides the bar; pausing shows it and leaves it up,
			// because the delayed hide acts only while playing.
			if (!videoView.isPlaying()) {
				controlPlayback(1);
				hideControl();
			} else {
				controlPlayback(2);
				showControl();
			}
		} else if (v.getId() == R.id.btn_ff) {
			// Seek and skip buttons first refresh the bar so its hide timer restarts.
			showControl();
			controlPlayback(3);
		} else if (v.getId() == R.id.btn_rew) {
			showControl();
			controlPlayback(4);
		} else if (v.getId() == R.id.btn_replay_next) {
			showControl();
			skipTrack(5);
		} else if (v.getId() == R.id.btn_replay_prev) {
			showControl();
			skipTrack(6);
		} else if (v.getId() == R.id.seek) {
			showControl();
		} else if (v.getId() == R.id.video_playmode_btn) {
			// 再生モードボタンが押下された
			showControl();
			// Moves to the next mode in the cycle, stores it for library videos and updates the
			// icon; the new mode takes effect at the next skip or completion.
			int nextMode = nextPlayMode();
			setPlayMode(nextMode); // モードを設定する
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Paired with the video.playstop broadcast sent from onDestroy.
		sendBroadcast(new Intent("video.playstart"));

		toast = new Toast(getApplicationContext());
		toast.setView(new ImageView(getApplicationContext()));
		toast.getView().setBackgroundColor(Color.TRANSPARENT);

		videoUri = getIntent().getData();
		// An intent without data closes the activity before any view is built.
		if (videoUri == null) {
			finish();
			return;
		}

		// ContinueLast takes the filters from saved preferences instead of from the intent extras.
		boolean continueLast = getIntent().getBooleanExtra(
				"ContinueLast", false);

		// Order matters. initFromUri decides fromLibrary and the final URI, which loadContinueInfo
		// and loadCursor check. loadCursor must set the cursor before initViews decides whether
		// the list buttons are shown and starts playback.
		initFromUri(videoUri);
		loadContinueInfo(continueLast);
		loadCursor(continueLast);
		initViews();
		registerMediaReceiver();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 256: { // ファイル詳細
			dialog = onCreateFileInfoDialog();
			break;
		}
		case 512: // 再生位置の確認
			// Shown by resumePlayback when a bookmark exists. Cancelling closes the player, and
			// Resume seeks to the bookmark. Restart plays from the start, because resumePlayback
			// returned before any seek.
			dialog = new AlertDialog.Builder(this, R.style.DialogStyle)
					.setTitle(getString(R.string.resume_playing_title))
					.setMessage(getString(R.string.resume_playing_message))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.setPositiveButton(
							getString(R.string.resume_playing_resume),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int index) {
									videoView.seekTo(resumePosition);
									// The delay gives the seek time to finish before start, so
									// playback does not start from the old position; onPause
									// drops it with the handler's other callbacks.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											// wait to seek finish
											controlPlayback(1);
											hideControlDelayed(2000);
										}
									}, 1000);
								}
							}).setNegativeButton(
							getString(R.string.resume_playing_restart),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									controlPlayback(1);
									hideControlDelayed(2000);
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	private Dialog onCreateFileInfoDialog() {
		// The lookup uses the intent's URI, not videoUri, so a file: URI is matched by its path
		// against the _data column.
		Uri uri = getIntent().getData();
		Cursor cursor = null;
		if (uri.getScheme() != null) {
			if (uri.getScheme().contentEquals(ContentResolver.SCHEME_FILE)) {
				String filePath = uri.getPath();
				cursor = getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						mediaQuery.getVideoProjection(), "_data=?",
						new String[] { filePath }, null);
			} else if (uri.getScheme().contentEquals("http")) {
				// Streams have no row to query, so the text comes from buildFileInfo.
				buildFileInfo();
				View view = getLayoutInflater().inflate(
						R.layout.layout_menu_file_info, null);
				((TextView) view.findViewById(R.id.dialog_message))
						.setText(fileInfo);
				return new AlertDialog.Builder(this, R.style.DialogStyle)
						.setTitle(R.string.menu_title_detail)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(view)
						.setPositiveButton(R.string.input_dialog_button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();

			} else {
				// A SecurityException from a provider the app cannot read leaves the cursor null,
				// which ends in the no-data dialog.
				try {
					if (uri.getScheme()
							.contentEquals(ContentResolver.SCHEME_CONTENT)
							&& uri.getAuthority().equals("media")) {
						cursor = getContentResolver().query(uri,
								mediaQuery.getVideoProjection(), null, null,
								null);
					} else {
						cursor = getContentResolver().query(uri, null, null,
								null, null);
					}

				} catch (SecurityException e) {
				}
			}
		} else {
			String filePath = uri.getPath();
			cursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					mediaQuery.getVideoProjection(), "_data=?",
					new String[] { filePath }, null);
		}
		// No cursor, or no readable row, ends in the no-data dialog.
		if (cursor == null) {
			return createInfoDialog();
		}// If the data is found, set the information
		if (cursor.getCount() > 0) {
			// readFileInfo closes the cursor itself when it returns true.
			if (readFileInfo(cursor)) {
				View view = getLayoutInflater().inflate(
						R.layout.layout_menu_file_info, null);
				((TextView) view.findViewById(R.id.dialog_message))
						.setText(fileInfo);
				return new AlertDialog.Builder(this, R.style.DialogStyle)
						.setTitle(R.string.menu_title_detail)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(view)
						.setPositiveButton(R.string.input_dialog_button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();

			}
		}
		if (cursor != null) {
			cursor.close();
		}// There is not any data in the database
		return createInfoDialog();
	}

	/**
	 * Fills fileInfo with six lines: title, duration, size, date taken, path and MIME type. On an
	 * empty cursor it returns false and leaves the cursor open; on a missing column it closes the
	 * cursor and returns false; on success it closes the cursor.
	 */
	private boolean readFileInfo(Cursor cursor) {
		int colTitle;
		int colDuration;
		int colSize;
		int colTaken;
		int colPath;
		int colMimeType;
		StringBuilder info = null;
		try {
			// Check if exists at least an information set
			if (!cursor.moveToFirst()) {
				return false;
			}
			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and the
			// catch below turns that into false, so one absent column fails the whole info block.
			colTitle = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
			colDuration = cursor
					.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
			colSize = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
			colTaken = cursor
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
			colPath = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			colMimeType = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);

		} catch (IllegalArgumentException e) {
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
		info = new StringBuilder();
		info.append(formatTitle(cursor, colTitle)).append("\n");
		info.append(formatDuration(cursor, colDuration)).append("\n");
		info.append(formatSize(cursor, colSize)).append("\n");
		info.append(formatTakenDate(cursor, colTaken)).append("\n");
		info.append(formatPath(cursor, colPath)).append("\n");
		info.append(formatMimeType(cursor, colMimeType));

		fileInfo = info.toString();
		if (cursor != null) {
			cursor.close();
		}
		return true;
	}

	/**
	 * 使用する一覧カーソルを取得する
	 *
	 * @param continueLast
	 *            前回の一覧を継続するかどうか
	 * @param query
	 *            ヘルパークラス
	 * @return 取得された一覧カーソル
	 */
	private Cursor queryForDisplayList(boolean continueLast,
			MediaQueryHelper query) {
		Cursor c = null;
		// Any non-null filter, even an empty string, goes through queryByFilter. That method
		// treats empty strings as unset and falls back to all videos in the preference's order;
		// only the no-filter case uses sortMode directly.
		if (continueLast || bucketFilter != null || dateFilter != null) {
			c = queryByFilter(query);
		} else {
			c = query.queryVideos(getApplicationContext(), sortMode);
		}
		return c;
	}

	private Dialog createInfoDialog() {
		return new AlertDialog.Builder(this, R.style.DialogStyle)
				.setTitle(R.string.menu_title_detail)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.file_info_no_data)
				.setPositiveButton(R.string.input_dialog_button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialoginterface,
									int i) {
								dialoginterface.dismiss();
							}
						}).create();
	}

	private String formatTitle(Cursor cursor, int titleColumn) {
		String title;
		if (!cursor.isNull(titleColumn)) {
			String text = cursor.getString(titleColumn);
			title = getString(R.string.file_info_title) + text;
		} else {
			// A row without a title falls back to the URI's last path segment, or to a dash when
			// there is none.
			String filename = videoUri.getLastPathSegment();
			if (filename == null) {
				filename = "－";
			}
			title = getString(R.string.file_info_title) + filename;
		}
		return title;
	}

	private String formatDuration(Cursor cursor, int durationColumn) {
		StringBuilder duration;
		if (!cursor.isNull(durationColumn)) {
			// A null or zero duration is shown as 00:00:00 instead of being formatted.
			if (cursor.getLong(durationColumn) != 0) {
				duration = new StringBuilder();
				duration.append(getString(R.string.file_info_duration)).append(
						MediaExplorerUtils.formatDuration(cursor.getLong(durationColumn)));
			} else {
				duration = new StringBuilder();
				duration.append(getString(R.string.file_info_duration)).append(
						"00:00:00");
			}
		} else {
			duration = new StringBuilder();
			duration.append(getString(R.string.file_info_duration)).append(
					"00:00:00");
		}
		return duration.toString();
	}

	private String formatSize(Cursor cursor, int sizeColumn) {
		String size;
		if (!cursor.isNull(sizeColumn)) {
			String text = cursor.getString(sizeColumn);
			// The size column is read as text, parsed to a float and also kept in fileSize.
			fileSize = Float.parseFloat(text);
			// The largest unit whose ratio is strictly above 1 wins: 1572864 bytes gives 1.5 in
			// the MB branch, while exactly 1048576 gives a ratio of 1 and is shown as 1024 KB.
			if (fileSize / 1073741824.0F > 1) {
				size = getString(R.string.file_info_size)
						+ MediaQueryHelper.gbFormat.format(fileSize
								/ 1073741824.0F); // 1.05GB
			} else if (fileSize / 1048576.0F > 1) {
				size = getString(R.string.file_info_size)
						+ MediaQueryHelper.mbFormat.format(fileSize
								/ 1048576.0F); // 1.05MB
			} else if (fileSize / 1024.0F > 1) {
				size = getString(R.string.file_info_size)
						+ MediaQueryHelper.kbFormat.format(fileSize
								/ 1024.0F); // 1.05KB
			} else {
				size = getString(R.string.file_info_size)
						+ MediaQueryHelper.byteFormat.format(fileSize); // 1.05B
			}
		} else {
			size = getString(R.string.file_info_size) + "－";
		}
		return size;
	}

	private String formatTakenDate(Cursor cursor, int dateColumn) {
		String takenDate;
		if (!cursor.isNull(dateColumn)) {
			long dateTaken = cursor.getLong(dateColumn);
			takenDate = getString(R.string.file_info_takendate)
					+ MediaExplorerUtils.formatDate(dateTaken);
		} else {
			takenDate = getString(R.string.file_info_takendate) + "－";
		}
		return takenDate;
	}

	private String formatPath(Cursor cursor, int dataColumn) {
		String path;
		if (!cursor.isNull(dataColumn)) {
			String text = cursor.getString(dataColumn);
			path = getString(R.string.file_info_path) + text;
		} else {
			path = getString(R.string.file_info_path) + "－";
		}
		return path;
	}

	private String formatMimeType(Cursor cursor, int mimeTypeColumn) {
		String mimeType;
		if (!cursor.isNull(mimeTypeColumn)) {
			String text = cursor.getString(mimeTypeColumn);
			mimeType = getString(R.string.file_info_mime) + text;
		} else {
			mimeType = getString(R.string.file_info_mime) + "－";
		}
		return mimeType;
	}

	/**
	 * 再生時間の情報文字列を生成する
	 */
	private String buildDurationText() {
		// A null or empty formatted duration is shown as a dash.
		if (MediaExplorerUtils.formatDuration(videoView.getDuration()) != null
				&& !MediaExplorerUtils.formatDuration(videoView.getDuration()).equals("")) {
			return getString(R.string.file_info_duration)
					+ MediaExplorerUtils.formatDuration(videoView.getDuration());
		}
		return getString(R.string.file_info_duration) + "－";
	}

	/**
	 * パスの情報文字列を生成する
	 */
	private String buildPathText() {
		if (videoUri != null && !videoUri.equals("")) {
			return getString(R.string.file_info_path) + videoUri;
		}
		return getString(R.string.file_info_path) + "－";
	}

	/**
	 * タイトルの情報文字列を生成する
	 */
	private String buildTitleText() {
		// The title for a stream is the last path segment of its URI, or a dash.
		String filename = videoUri.getLastPathSegment();
		return getString(R.string.file_info_title)
				+ (filename == null ? "－" : filename);
	}

	/**
	 * 再生番号を表示する
	 */
	private void showPlayCount(int index) {
		// Shows the one-based index and the row count; for example, index 0 in a 12-row cursor
		// passes 1 and 12. With no cursor or a negative index the counter is hidden, and nothing
		// here makes it visible again.
		if (playCountText != null) {
			if (cursor != null && index >= 0) {
				String playCount = getString(R.string.video_play_count,
						index + 1, cursor.getCount());
				playCountText.setText(playCount);
			} else {
				playCountText.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 次の再生モードを取得する
	 */
	private int nextPlayMode() {
		int mode = getPlayMode();
		int ret = 0;
		// Cycles 256, 512, 768, 1024, 1280 and back to 256; a stored value outside these restarts
		// the cycle at 512.
		switch (mode) {
		default:
			ret = 512;
			break;
		case 256:
			ret = 512;
			break;
		case 512:
			ret = 768;
			break;
		case 768:
			ret = 1024;
			break;
		case 1024:
			ret = 1280;
			break;
		case 1280:
			ret = 256;
			break;
		}
		return ret;
	}

	/**
	 * 前／次のビデオをスキップして再生する
	 *
	 * @param button
	 *            押下されたボタン
	 */
	private void skipTrack(int button) {
		// Streams always get mode 1280 here, so next closes the player and previous replays the
		// same URI.
		int moveMode = getPlayMode();
		ImageView view = (ImageView) findViewById(R.id.btn_play);
		switch (button) {
		case 6: // 前へ
			// The stop icon is set first because restartPlayback starts the new video right away.
			view.setImageResource(getPlayButtonIcon(getApplicationContext(),
					false));
			retreatByMode(moveMode);
			break;
		case 5: // 次へ
			view.setImageResource(getPlayButtonIcon(getApplicationContext(),
					false));
			advanceByMode(moveMode);
			break;
		default:
			// Any other code returns without changing the index or reloading.
			return;
		}
		// The random flag and shuffled slot are updated after the move and before restartPlayback
		// reads them to choose the row.
		updateRandomState(moveMode);
		restartPlayback();
	}

	/**
	 * 移動モードで退行を行う。但し、インデクスを移動させるのみであり、実際に読み込むにはrestartPlayback()が必要。
	 */
	private void retreatByMode(int moveMode) {
		// Mirrors advanceByMode for the previous button. 256 steps back and stays on row 0 at the
		// start, 512 and 768 wrap from row 0 to the last row, and 1024 and 1280 replay the row
		// last shown.
		switch (moveMode) {
		case 256:
			restoreShuffledPosition();
			movePrevious(false);
			break;
		case 512:
			restoreShuffledPosition();
			movePrevious(true);
			break;
		case 768:
			// 前を取得
			movePrevious(true);
			break;
		case 1024:
			restoreShuffledPosition();
			break;
		case 1280:
			restoreShuffledPosition();
			break;
		default:
			break;
		}
	}

	private void setPlayMode(int playMode) {
		playModeButton.setImageResource(getPlayModeIcon(
				getApplicationContext(), playMode));
		// Only library playback stores the chosen mode under key_video.playmode.
		if (fromLibrary)
			MediaExplorerSetting.putPrefInt(this,
					"key_video.playmode", playMode);
	}

	private int getPlayMode() {
		// Library playback uses the stored mode, or 512 when none is stored; streams are fixed at
		// 1280.
		return fromLibrary ? MediaExplorerSetting.getPrefInt(this,
				"key_video.playmode",
				512) : 1280;
	}

	/**
	 * 再生を実施する
	 *
	 * @param command
	 *            再生操作の種別
	 */
	private void controlPlayback(int command) {
		switch (command) {
		case 1: // 再生
			videoView.start();
			break;
		case 2: // 一時停止
			videoView.pause();
			break;
		case 4: // 10秒戻る
			// The raw value goes to seekTo without clamping: 4000 ms in, a rewind requests -6000.
			videoView.seekTo(videoView.getCurrentPosition() - 10000);
			break;
		case 3: // 10秒進む
			videoView.seekTo(videoView.getCurrentPosition() + 10000);
			break;
		default:
			break;
		}
	}

	private void hideControlDelayed(long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The bar is hidden only if the video is still playing and the hint layout is not
				// shown, so a paused video keeps its controls until the next tap.
				if (videoView != null && videoView.isPlaying()) {
					View hintLayout = findViewById(R.id.layout_hint);
					if (hintLayout.getVisibility() != View.VISIBLE) {
						hideControl();
					}
				}
			}
		}, delay);
	}

	/**
	 * コントローラの表示色をセットする
	 */
	private void applyControlTheme(Context context) {
		SharedPreferences prefer = PreferenceManager
				.getDefaultSharedPreferences(context);
		int color = Integer.valueOf(prefer.getString(
				"key_preference_coloration", "0")); // 0:標準 1:黒 5:パステル

		LinearLayout layout_videocontrol = (LinearLayout) findViewById(R.id.layout_videocontrol);
		ImageView btnPrev = (ImageView) findViewById(R.id.btn_replay_prev);
		ImageView btnRew = (ImageView) findViewById(R.id.btn_rew);
		ImageView btnFf = (ImageView) findViewById(R.id.btn_ff);
		ImageView btnNext = (ImageView) findViewById(R.id.btn_replay_next);
		ImageView btnPlay = (ImageView) findViewById(R.id.btn_play);

		// The base is black for every colour; a colour value outside 0, 1 and 5 keeps the
		// drawables set by the layout.
		findViewById(R.id.layout_mediabase).setBackgroundColor(Color.BLACK);

		switch (color) {
		case 0:
			// The bar background has a separate portrait drawable, chosen from the orientation
			// returned by getOrientationIndex.
			layout_videocontrol
					.setBackgroundResource(MediaExplorerUtils.getOrientationIndex(context) == Configuration.ORIENTATION_PORTRAIT?
							R.drawable.movieplayer_back_tate
							: R.drawable.movieplayer_back);
			btnPrev.setImageResource(R.drawable.btn_movieplayer_prev);
			btnRew.setImageResource(R.drawable.btn_movieplayer_rewind);
			btnFf.setImageResource(R.drawable.btn_movieplayer_fast);
			btnNext.setImageResource(R.drawable.btn_movieplayer_next);
			btnPlay.setImageResource(R.drawable.btn_player_stop);
			((TextView) findViewById(R.id.maxTime)).setTextColor(Color.rgb(163,
					190, 204));
			((TextView) findViewById(R.id.nowTime)).setTextColor(Color.rgb(163,
					190, 204));
			((TextView) findViewById(R.id.video_playing_num))
					.setTextColor(Color.rgb(163, 190, 204));
			((TextView) findViewById(R.id.clock)).setTextColor(Color.rgb(163,
					190, 204));
			break;
		case 1:
			layout_videocontrol
					.setBackgroundResource(MediaExplorerUtils.getOrientationIndex(context) == Configuration.ORIENTATION_PORTRAIT?
							R.drawable.black_movieplayer_back_tate
							: R.drawable.black_movieplayer_back);
			btnPrev.setImageResource(R.drawable.black_btn_movieplayer_prev);
			btnRew.setImageResource(R.drawable.black_btn_movieplayer_rewind);
			btnFf.setImageResource(R.drawable.black_btn_movieplayer_fast);
			btnNext.setImageResource(R.drawable.black_btn_movieplayer_next);
			btnPlay.setImageResource(R.drawable.black_btn_player_stop);
			((TextView) findViewById(R.id.maxTime)).setTextColor(Color.rgb(153,
					153, 153));
			((TextView) findViewById(R.id.nowTime)).setTextColor(Color.rgb(153,
					153, 153));
			((TextView) findViewById(R.id.video_playing_num))
					.setTextColor(Color.rgb(153, 153, 153));
			((TextView) findViewById(R.id.clock)).setTextColor(Color.rgb(153,
					153, 153));
			break;
		case 5:
			layout_videocontrol
					.setBackgroundResource(MediaExplorerUtils.getOrientationIndex(context) == Configuration.ORIENTATION_PORTRAIT?
							R.drawable.pastel_movieplayer_back_tate
							: R.drawable.pastel_movieplayer_back);
			btnPrev.setImageResource(R.drawable.pastel_btn_camera_arrow_left);
			btnRew.setImageResource(R.drawable.pastel_btn_movieplayer_rewind);
			btnFf.setImageResource(R.drawable.pastel_btn_movieplayer_fast);
			btnNext.setImageResource(R.drawable.pastel_btn_camera_arrow_right);
			btnPlay.setImageResource(R.drawable.pastel_btn_player_stop);
			((TextView) findViewById(R.id.maxTime)).setTextColor(Color.rgb(123,
					132, 165));
			((TextView) findViewById(R.id.maxTime)).setShadowLayer(3, 0, 0,
					Color.WHITE); // 白いgrow
			((TextView) findViewById(R.id.nowTime)).setTextColor(Color.rgb(123,
					132, 165));
			((TextView) findViewById(R.id.nowTime)).setShadowLayer(3, 0, 0,
					Color.WHITE); // 白いgrow
			((TextView) findViewById(R.id.video_playing_num))
					.setTextColor(Color.rgb(123, 132, 165));
			((TextView) findViewById(R.id.video_playing_num)).setShadowLayer(3,
					0, 0, Color.WHITE); // 白いgrow
			((TextView) findViewById(R.id.clock)).setTextColor(Color.rgb(123,
					132, 165));
			((TextView) findViewById(R.id.clock)).setShadowLayer(3, 0, 0,
					Color.WHITE); // 白いgrow
			((ImageView) findViewById(R.id.seekTimeImage))
					.setImageResource(R.drawable.pastel_movieplayer_icon_movie);
			((ImageView) findViewById(R.id.layout_movie_clock))
					.setImageResource(R.drawable.pastel_movieplayer_icon_time);
			break;
		default:
			break;
		}

	}

	public void registerMediaReceiver() {
		// Registered at most once; onDestroy unregisters it and resets the field.
		if (mediaReceiver == null) {
			mediaReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_EJECT)
							|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
						// Ejecting or unmounting any storage volume closes the player.
						finish();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media mount broadcasts carry a file: URI for the volume, so without this data scheme
			// the filter would not match them.
			iFilter.addDataScheme(ContentResolver.SCHEME_FILE);
			registerReceiver(mediaReceiver, iFilter);
		}
	}

	private void initViews() {
		// Must come first: it calls setContentView, so every findViewById below depends on it.
		applyOrientation();

		videoView = (VideoView) findViewById(R.id.surface_view);
		playModeButton = (ImageView) findViewById(R.id.video_playmode_btn);
		playCountText = (TextView) findViewById(R.id.video_playing_num);
		// Without a list cursor, the mode button and the seek and skip buttons are hidden, since
		// there is nothing to step through.
		if (cursor != null) {
			setPlayMode(getPlayMode());
		} else {
			playModeButton.setVisibility(View.INVISIBLE);

			findViewById(R.id.btn_ff).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_rew).setVisibility(View.INVISIBLE);

			findViewById(R.id.btn_replay_next).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_replay_prev).setVisibility(View.INVISIBLE);
		}

		if (controlOverlay == null) {
			// コントローラーの初期化
			controlOverlay = new MediaSeekBarController(
					getApplicationContext(), videoView,
					(LinearLayout) findViewById(R.id.layout_videocontrol),
					fromLibrary); // layout_videocontrol指定
			controlOverlay.setControlClickListener(this);
		}
		if (fromLibrary) {
			// Library playback clears the saved now-playing entry at start; saveResumePosition
			// writes it again when the user backs out before the last five seconds.
			MediaExplorerSetting.clearVideoNowPlaying(this);
			playModeButton.setOnClickListener(this);
		} else {
			// Streams are forced into play-one mode, which is not written to the shared
			// preference, so the mode used for library playback is kept.
			setPlayMode(1280);
			hideControl();
		}

		// Listeners are attached before setVideoURI, so preparation, completion and errors are all
		// reported here.
		videoView.setOnCompletionListener(completionListener);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		videoView.setVideoURI(videoUri);
		videoView.requestFocus();
		refreshPlayCount();

		applyBrightness();
		applyControlTheme(this);
		// Starts playback, or shows the resume dialog, once every view and listener is in place.
		resumePlayback();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_hint);
		// Tapping the hint layout dismisses it and hides the bar at the same time.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layout.setVisibility(View.GONE);
				hideControl();
			}
		});
	}

	private void saveNowPlaying(Uri videoUri) {
		// Written with commit, so the values are stored synchronously; the bucket, date and sort
		// keys use the same names that loadContinueInfo reads when ContinueLast is set.
		SharedPreferences settings = getSharedPreferences(
				"com.pelvedex.android.mediaexplorer", MODE_PRIVATE);
		settings.edit()
				.putInt("key_video_nowplaying_videoid",
						currentItem.id)
				.putString(
						"key_video_nowplaying_uripath",
						videoUri.toString())
				.putInt("key_video_nowplaying_seekposition",
						videoView.getCurrentPosition())
				.putString("key_video_nowplaying_bucket",
						bucketFilter)
				.putString("key_video_nowplaying_date",
						dateFilter)
				.putString("key_video_nowplaying_sort",
						sortMode).commit();
	}

	private void loadContinueInfo(boolean continueLast) {
		// Streams have no list, so no filters are loaded.
		if (!fromLibrary) {
			return;
		}
		if (!continueLast) {
			// ライブラリからの引き継ぎ値を取得する
			if (getIntent() == null) {
				return;
			}
			Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				return;
			}
			// Each extra may be absent and is then null; a value that is not a String fails the
			// cast.
			dateFilter = (String) bundle
					.get("continue_info_date");
			bucketFilter = (String) bundle
					.get("continue_info_bucket");
			sortMode = (String) bundle
					.get("continue_info_sort");
		} else {
			// 設定から引き継ぎ値を取得する
			dateFilter = MediaExplorerSetting.getPrefString(
					getApplicationContext(),
					"key_video_nowplaying_date", null);
			bucketFilter = MediaExplorerSetting.getPrefString(
					getApplicationContext(),
					"key_video_nowplaying_bucket", null);
			// When continuing, a missing sort value falls back to title.
			sortMode = MediaExplorerSetting.getPrefString(
					getApplicationContext(),
					"key_video_nowplaying_sort",
					"title");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.debug(TAG, "onPrepared");
		// Tap listeners for the bar are attached only after the video is prepared, so taps before
		// that do nothing.
		if (videoView != null) {
			hideControlDelayed(3000);
			ImageView btnplay = (ImageView) findViewById(R.id.btn_play);
			btnplay.setImageResource(getPlayButtonIcon(this, false));
			if (findViewById(R.id.loading_progressbar) != null)
				findViewById(R.id.loading_progressbar).setVisibility(View.INVISIBLE);
			findViewById(R.id.layout_videocontrol).setOnClickListener(
					controlClickListener);
			findViewById(R.id.layout_mediabase).setOnClickListener(controlClickListener);
		} else {
			Toast.makeText(getApplicationContext(), "動画の読み込みに失敗",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void hideControl() {
		// Checking visibility skips hideControls on a bar that is already hidden; controlOverlay
		// must already exist.
		if (controlOverlay.getVisibility() == View.VISIBLE) {
			Logger.debug(TAG, "hideControl");
			controlOverlay.hideControls();
		}
	}

	/**
	 * 画面の向きを保存された設定に従い、変更する
	 */
	private void applyOrientation() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The value is parsed from a string. Sensor mode reuses the landscape layout, and a value
		// outside 0 to 2 sets no content view.
		int screenorientation = Integer.valueOf(sp.getString(
				"key_preference_screenorientaion", "0"));
		switch (screenorientation) {
		case 0: // ランドスケープ
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.layout_mediabase_land);
			break;
		case 1: // ポートレイト
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.layout_mediabase_port);
			break;
		case 2: // センサー
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setContentView(R.layout.layout_mediabase_land);
			break;
		default:
			break;
		}
	}

	/**
	 * 画面の明るさを保存された設定に従い、変更する
	 */
	private void applyBrightness() {
		if (MediaExplorerSetting.getPrefBoolean(this,
				"key_preference_brightness", false)) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			if (lp != null) {
				// Overrides brightness for this window only; the system setting stays as it is.
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
				getWindow().setAttributes(lp);
			}
		}
	}

	private Integer readBookmark() {
		// Only MediaStore content URIs are looked up, so a file: URI with no matching row, or a
		// URI from another provider, starts from 0.
		if (!isMediaStoreUri(videoUri)) {
			return null;
		}

		// try opening the uri with the given url
		try {
			Cursor cursor = getContentResolver().query(videoUri, null, null,
					null, null);
			if (cursor == null) {
				return null;
			}
			int bookmarkIndex = cursor
					.getColumnIndex(MediaStore.Video.VideoColumns.BOOKMARK);
			int durationIndex = cursor
					.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
			try {
				if (cursor.moveToFirst()) {
					int duration = getIntSafe(cursor, durationIndex);
					int bookmark = getIntSafe(cursor, bookmarkIndex);
					// A bookmark in the last five seconds is ignored: for a 120000 ms video,
					// 118000 is past 115000 and gives null, while 60000 is returned. A duration
					// read as 0 makes any positive bookmark count as too late.
					if (bookmark > duration - 5000) {
						return null;
					} else {
						// As a side effect, the current item is built from this row, so the delete
						// menu and saveResumePosition have it before any list is loaded.
						currentItem = buildCurrentItem(cursor);
						return bookmark;
					}
				}
			} finally {
				// The cursor is closed on every path after it is opened, including the early
				// returns.
				cursor.close();
			}
		} catch (SQLiteException e) {
			// ignored
		}
		return null;
	}

	private void saveBookmark(int bookmark) {
		if (!isMediaStoreUri(videoUri)) {
			return;
		}

		// The bookmark is written as a decimal string of milliseconds; 0 clears the resume point.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.VideoColumns.BOOKMARK,
				Integer.toString(bookmark));

		try {
			getContentResolver().update(videoUri, values, null, null);
		} catch (SecurityException | UnsupportedOperationException
				| SQLiteException ex) {
			// Ignored: no permission, or the update failed.
		}
	}

	private static boolean isMediaStoreUri(Uri uri) {
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		// Both parts are compared without case, so an upper-case scheme or authority still
		// matches.
		return (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme) &&
				MediaStore.AUTHORITY.equalsIgnoreCase(authority));
	}

	private void movePrevious(boolean bCycle) {
		int nextPos = position;
		// Outside the library, a wrapping move does nothing and a non-wrapping one closes the
		// player; the code below still runs with the current position.
		if (!fromLibrary) {
			if (bCycle) {
				return;
			} else {
				finish();
			}
		}

		if (cursor != null) {
			// At row 0 a wrapping move goes to the last row, for example 0 to 4 in a 5-row cursor;
			// a non-wrapping one stays at 0.
			if ((nextPos - 1) >= 0) {
				position = nextPos - 1;
			} else {
				if (bCycle)
					position = cursor.getCount() - 1;
			}
		} else {
			position = -1;
		}
	}

	private void buildShuffleOrder() {
		// Built once; a later call with the list already built keeps the same order.
		if (cursor == null || shuffleOrder != null) {
			return;
		}
		shuffleOrder = new ArrayList<Integer>();

		for (int i = 0; i < cursor.getCount(); i++) {
			shuffleOrder.add(i);
		}
		// Collections.shuffle uses a default random source, so the order differs each time the
		// activity starts.
		Collections.shuffle(shuffleOrder);
	}

	private void moveNext(boolean bCycle) {
		int nextPos = position;
		if (!fromLibrary) {
			if (bCycle) {
				return;
			} else {
				finish();
			}
		}

		if (cursor != null) {
			// At the last row a wrapping move goes back to 0, for example 4 to 0 in a 5-row
			// cursor; otherwise the activity finishes and position stays on the last row.
			if (nextPos + 1 < cursor.getCount()) {
				position = nextPos + 1;
			} else {
				if (bCycle)
					position = 0;
				else {
					finish();
				}
			}
		} else {
			position = -1;
		}
	}

	private synchronized boolean isRandom() {
		return shuffled;
	}

	private synchronized void updateRandomState(int moveMode) {
		// Random is on only when the shuffled list exists and the mode is 768. Any other mode
		// turns it off; turning it on records the slot of the current position.
		if (shuffleOrder != null && moveMode == 768) {
			shuffled = true;
			updateShuffledPosition();
		} else {
			shuffled = false;
		}
	}

	private Cursor queryFromSource(MediaQueryHelper query) {
		String path = null;
		// When opened from the file explorer, the path comes from the data column of the given
		// URI; otherwise it comes from the intent file path extra.
		if (fromExplorer) {
			// ファイルマネージャから渡された情報を基に、動画ファイルを取得し、フルパスを取得する
			Cursor cursor = getContentResolver().query(videoUri, null, null, null, null);
			// No cursor, no row or no path column leaves the path null.
			if (cursor != null) {
				try {
					int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (cursor.moveToFirst() && dataIndex >= 0) {
						path = cursor.getString(dataIndex);
					}
				} finally {
					cursor.close();
				}
			}
		} else {
			path = getIntent().getStringExtra("intent file path");
		}
		// The path may be null here when no row or column supplied it.
		return query.queryByDisplayNameInContext(getApplicationContext(),
				1, path);
	}

	/**
	 * モードに応じたCursorを取得する
	 */
	private Cursor queryForMode(boolean continueLast, MediaQueryHelper query) {
		Cursor result = null;
		// Mode 1 with the start to Explorer extra looks the file up by path. Mode 1 without that
		// extra, and mode 0, use the URI. Any other stored mode gives no cursor, so the list
		// buttons are hidden.
		int mode = MediaExplorerSetting.getPrefInt(getApplicationContext(),
				"key_application_mode",
				0);

		if (mode == 1) {
			if (getIntent().getBooleanExtra("start to Explorer", false)) {
				result = queryFromSource(query);
			} else {
				result = queryFromUri(continueLast, query);
			}
		} else if (mode == 0) {
			result = queryFromUri(continueLast, query);
		}
		return result;
	}

	private void loadCursor(boolean continueLast) {
		if (!fromLibrary) {
			return;
		}

		MediaQueryHelper query = MediaQueryHelper.getInstance();
		// Position comes from findRowIndex even when the cursor is null; showPlayCount and
		// restartPlayback check the cursor themselves.
		cursor = queryForMode(continueLast, query);

		buildShuffleOrder();

		position = query.findRowIndex(cursor, videoUri.toString());
		if (cursor != null) {
			// startManagingCursor ties the cursor to the activity lifecycle; onDestroy also closes
			// it.
			startManagingCursor(cursor);
		}
	}

	private void initFromUri(Uri uri) {
		String scheme = uri.getScheme();
		// Streams get a placeholder item holding the URI string, skip the bookmark lookup and turn
		// off everything that fromLibrary gates.
		if ("http".equalsIgnoreCase(scheme)
				|| "rtsp".equalsIgnoreCase(scheme)) {
			currentItem = new MediaQueryHelper.ExtendedMediaItem(0, -1, "", videoUri.toString(),
					"", 0, "", "", "", 0, 0, 0, 0, 0, 0);
			fromLibrary = false;
			return;
		} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			// A file: URI is replaced by the MediaStore content URI of the row whose data column
			// equals its path; with no match it stays a file: URI and no bookmark is found.
			String filePath = videoUri.getPath();
			Cursor cursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media._ID },
					MediaStore.Video.Media.DATA + "=?",
					new String[] { filePath }, null);
			try {
				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					videoUri = ContentUris.withAppendedId(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							cursor.getLong(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Every URI that is not http or rtsp counts as library playback, including content URIs
		// from other providers.
		fromLibrary = true;
		// A null bookmark or a bookmark of 0 leaves resumePosition at 0, so playback starts from
		// the beginning.
		Integer bookmark = readBookmark();
		if (bookmark != null) {
			resumePosition = bookmark;
		}
	}

	/**
	 * オプションメニューの項目を構成する
	 *
	 * @param menu
	 *            オプションメニュー
	 */
	private void configureMenu(Menu menu) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_player_other, menu);
		// The help item from the shared menu resource is removed for this screen.
		menu.removeItem(R.id.menu_help);
		configureMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the cursor without throwing, then clears the listeners and the drawable callback
		// so the views no longer point back at this activity.
		MediaExplorerUtils.closeCursorQuietly(cursor);
		if (playModeButton != null) {
			playModeButton.setOnClickListener(null);
			if (playModeButton.getDrawable() != null)
				playModeButton.getDrawable().setCallback(null);
			playModeButton = null;
		}
		if (videoView != null) {
			videoView.setOnCompletionListener(null);
			videoView.setOnErrorListener(null);
			videoView = null;
		}
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		sendBroadcast(new Intent("video.playstop"));
	}

	@Override
	public boolean onError(final MediaPlayer mp, int what, int extra) {
		Logger.debug(TAG, "Error: " + what + "," + extra);

		// Pending hides are cancelled and the bar is hidden so it does not sit over the error
		// dialog.
		cancelScheduledHide();
		if (controlOverlay != null) {
			controlOverlay.hideControls();
		}

		// The dialog cannot be cancelled, so its button is the only way out; it clears the
		// bookmark and closes the player.
		new AlertDialog.Builder(this, R.style.DialogStyle)
				.setTitle(android.R.string.VideoView_error_title)
				.setMessage(R.string.fail_not_supported_file)
				.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						finishPlayback(mp);
					}
				}).setCancelable(false).show();
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener, which would skip to the next video.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The centre key hides the bar and toggles between play and pause.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			hideControl();
			if (videoView.isPlaying()) {
				controlPlayback(2);
			} else {
				controlPlayback(1);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.layout_hint);
			// Back first dismisses a visible hint and consumes the key; otherwise library playback
			// saves its resume point and the default handling closes the activity.
			if (layout.getVisibility() == View.VISIBLE) {
				layout.setVisibility(View.GONE);
				hideControl();
				return true;
			} else if (fromLibrary) {
				saveResumePosition();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_media_detail) {
			showDialog(256);
		} else if (itemId == R.id.menu_media_delete) {
			// Playback pauses while the delete confirmation is shown; confirming deletes the file
			// and closes, and cancelling resumes.
			ImageView ibtn = (ImageView) findViewById(R.id.btn_play);
			controlPlayback(2);
			ibtn.setImageResource(getPlayButtonIcon(this, true));
			// 削除確認ダイアログを呼び出す
			if (currentItem != null && currentItem.getFileName() != null) {
				MediaExplorerUtils.showDeleteConfirmDialog(this, currentItem.getFileName(),
						deleteListener, resetIconListener);
			} else {
				// Without a file name no delete is offered, so playback resumes at once.
				MediaExplorerUtils.showShortToast(this, R.string.explorer_delete_error);
				// 再生ボタンに戻す
				controlPlayback(1);
				ibtn.setImageResource(getPlayButtonIcon(this, false));
			}
			// The delete branch returns false without calling the superclass.
			return false;
		} else if (itemId == R.id.menu_help) {
			// ヘルプ表示アクティビティを開始する
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.menu_about) {
			// 本アプリケーションに関する情報を表示する
			MediaExplorerUtils.showAppInfoDialog(this);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels every pending handler callback, including a resume start posted by the dialog,
		// before the player is stopped.
		cancelScheduledHide();
		// The position is kept for reloading in onWindowFocusChanged and also written as the
		// MediaStore bookmark; saveBookmark writes nothing for URIs that are not MediaStore URIs.
		pausePosition = videoView.getCurrentPosition();
		saveBookmark(pausePosition);
		wasPlaying = videoView.isPlaying();
		if (controlOverlay != null) {
			controlOverlay.cancelHide();
			controlOverlay.hideControls();
		}
		// stopPlayback releases the player, so the video must be set again before it can play;
		// onWindowFocusChanged does that.
		videoView.stopPlayback();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 256) {
			// Refreshes a dialog the framework reuses. File: URIs keep the text built at creation,
			// and streams rebuild it from the VideoView. Content URIs are queried again through
			// videoUri, so after stepping through the list the text shows the current row.
			Uri uri = getIntent().getData();
			Cursor cursor = null;
			if (uri.getScheme() != null) {
				if (uri.getScheme().contentEquals(ContentResolver.SCHEME_FILE)) {
					return; // the information is set in onCreateFileInfoDialog
				} else if (uri.getScheme().contentEquals("http")) {
					buildFileInfo();
					((TextView) dialog.findViewById(R.id.dialog_message))
							.setText(fileInfo);
					return;
				} else {
					try {
						if (videoUri.getScheme().contentEquals(
								ContentResolver.SCHEME_CONTENT)
								&& videoUri.getAuthority().equals(
										MediaStore.AUTHORITY)) {
							cursor = getContentResolver().query(videoUri,
									mediaQuery.getVideoProjection(), null,
									null, null);
						} else {
							cursor = getContentResolver().query(videoUri, null,
									null, null, null);
						}
					} catch (SecurityException e) {
					}
				}
			} else {
				return;
			}
			if (cursor == null) {
				return;
			}// If the data is found, set the information
			if (cursor.getCount() > 0) {
				if (readFileInfo(cursor)) {
					((TextView) dialog.findViewById(R.id.dialog_message))
							.setText(fileInfo);
					return;
				}
			}
			if (cursor != null) {
				cursor.close();
			}// There is not any data in the database
			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (fromLibrary) {
			// Shows delete for library videos; for streams the item keeps the state set by the
			// menu resource.
			menu.findItem(R.id.menu_media_delete).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving through the home key or a similar user action closes the player instead of
		// keeping it in the background.
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On regaining focus after a pause, the released video is reloaded at the saved position
		// without being started; resetting pausePosition to -1 keeps later focus changes from
		// reloading it again.
		if (hasFocus && pausePosition >= 0) {
			videoView.setVideoURI(videoUri);
			videoView.seekTo(pausePosition);
			pausePosition = -1;
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
