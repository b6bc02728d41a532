/*
 * Binds the playback service through PlaybackUtil and turns the launching intent's extras into the
 * names the service reads: Index, intent file path, the data URI or UrlPath, lastButton and
 * ResetAudio. Once connected, it reads the service from PlaybackUtil.playbackService and fills in
 * the title, artist, album, list position, play button and progress. While the screen is visible,
 * a broadcast receiver reacts to the music.* state actions and a handler polls progress every 500
 * ms; onStop removes both. The play mode cycles through a preference that is shared with the
 * service, and the seek bar ignores polling while the user drags it.
 */
package com.pelvedex.android.mediaexplorer.mediaplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.EqualizerActivity;
import com.pelvedex.android.mediaexplorer.IPlaybackService;
import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.PlaybackService;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.Logger;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.Util.PlaybackUtil;

/**
 * The music player screen. It starts and binds the playback service, handing the caller's
 * extras on in the names the service reads, shows the current track and controls it.
 * <p>
 * The service's getAudioSessionId is -1 once it has stopped (no player).
 */
public class AudioPlayActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "AudioPlayActivity";
	/**
	 * Request code passed to startActivityForResult when the equalizer button is pressed.
	 */
	private static final int REQUEST_EQUALIZER = 1;
	// 再生モード (PlaybackService と同じ値、同じ順に切り替える)
	private static final int[] PLAY_MODES = {256, 512, 768, 1024, 1280};
	/**
	 * Labels in the same order as PLAY_MODES; showPlayMode takes the label at the index of the
	 * matching mode, so both arrays must keep the same length and order.
	 */
	private static final int[] PLAY_MODE_LABELS = {
			R.string.audio_playmode_normal, R.string.audio_playmode_repeat_all,
			R.string.audio_playmode_shuffle, R.string.audio_playmode_repeat_one,
			R.string.audio_playmode_stop_after};

	/**
	 * Null until onServiceConnected, and null again after a disconnect or onDestroy; every use
	 * checks for null first, either directly or through hasTrack.
	 */
	private IPlaybackService service;
	private TextView titleText;
	private TextView artistText;
	private TextView albumText;
	private TextView positionText;
	private TextView durationText;
	private TextView indexText;
	private SeekBar seekBar;
	private Button playButton;
	private Button prevButton;
	private Button nextButton;
	private Button playModeButton;
	/**
	 * True while the user drags the seek bar, so refreshProgress does not move the thumb from
	 * under the finger.
	 */
	private boolean seeking = false;
	/**
	 * Main-looper handler that reposts progressUpdater; onStop removes its callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Reads the interface held in PlaybackUtil.playbackService rather than wrapping the
			// binder argument; if that field is null, the screen behaves as if no service were
			// bound.
			service = PlaybackUtil.playbackService;
			refreshTrackInfo();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * Refreshes the progress and then reposts itself, so it keeps running every 500 ms until
	 * onStop removes it.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			refreshProgress();
			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Registered only between onStart and onStop, with a filter that lists exactly these six
	 * actions.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("music.playinfochange".equals(action)) {
				refreshTrackInfo();
			} else if ("music.playstatebuffer".equals(action)) {
				// Scales the buffer percent to the bar's range: with a max of 200000 and a
				// BufferPercent of 40, the secondary progress is 200000 * 40 / 100 = 80000.
				seekBar.setSecondaryProgress(seekBar.getMax() * intent.getIntExtra("BufferPercent", 0) / 100);
			} else if ("music.playstatesfailed".equals(action)) {
				MediaExplorerUtils.showShortToast(AudioPlayActivity.this, R.string.audio_play_failed);
				refreshPlayButton();
			} else {
				// playstateupdate, playstateschange, playstatesstop
				refreshPlayButton();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_audio_play);
		titleText = findViewById(R.id.audio_title);
		artistText = findViewById(R.id.audio_artist);
		albumText = findViewById(R.id.audio_album);
		positionText = findViewById(R.id.audio_position);
		durationText = findViewById(R.id.audio_duration);
		indexText = findViewById(R.id.audio_index);
		seekBar = findViewById(R.id.audio_seek);
		playButton = findViewById(R.id.audio_btn_play);
		prevButton = findViewById(R.id.audio_btn_prev);
		nextButton = findViewById(R.id.audio_btn_next);
		playModeButton = findViewById(R.id.audio_btn_playmode);
		seekBar.setOnSeekBarChangeListener(this);
		playButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		playModeButton.setOnClickListener(this);
		findViewById(R.id.audio_btn_equalizer).setOnClickListener(this);
		showPlayMode();

		Intent intent = getIntent();
		// A caller that names a song (index, file path or URL) hands over a new play set unless it
		// says ResetAudio=false; a re-created screen only binds again.
		boolean newSet = savedInstanceState == null && intent.getBooleanExtra("ResetAudio",
				intent.hasExtra("Index") || intent.hasExtra("intent file path") || intent.getData() != null);
		Intent serviceIntent = new Intent(this, PlaybackService.class);
		serviceIntent.putExtra("ResetAudio", newSet);
		// lastButton is passed through only on first creation; on a re-created screen it is always
		// false.
		serviceIntent.putExtra("lastButton", savedInstanceState == null && intent.getBooleanExtra("lastButton", false));
		if (newSet) {
			// MusiceIndex is the name the service reads; Index defaults to 0 when the caller gave
			// only a path or a URL.
			serviceIntent.putExtra("MusiceIndex", intent.getIntExtra("Index", 0));
			serviceIntent.putExtra("intent file path", intent.getStringExtra("intent file path"));
			Uri data = intent.getData();
			// The intent's data URI takes precedence over the UrlPath extra; UriPath is left out
			// when neither is present.
			String url = data != null ? data.toString() : intent.getStringExtra("UrlPath");
			if (url != null) {
				serviceIntent.putExtra("UriPath", url);
			}
		}
		// Bound through the application context and kept after this screen closes, so the lists'
		// bars still reach the service; a later player screen replaces the binding.
		PlaybackUtil.unbindPlayback(getApplicationContext(), connection);
		PlaybackUtil.bindPlayback(getApplicationContext(), serviceIntent, connection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("music.playinfochange");
		filter.addAction("music.playstateupdate");
		filter.addAction("music.playstatesstop");
		filter.addAction("music.playstatesfailed");
		filter.addAction("music.playstatebuffer");
		filter.addAction("music.playstateschange");
		registerReceiver(stateReceiver, filter);
		// Catches up on changes broadcast while the screen was stopped, because the receiver was
		// not registered then.
		refreshTrackInfo();
		handler.post(progressUpdater);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(progressUpdater);
		unregisterReceiver(stateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MediaExplorerUtils.notifyResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MediaExplorerUtils.notifyPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		service = null;
	}

	/**
	 * True while the service holds a track: it has not stopped and it reports a title.
	 */
	private boolean hasTrack() throws RemoteException {
		return service != null && service.getAudioSessionId() >= 0 && !TextUtils.isEmpty(service.getTrackTitle());
	}

	private void refreshTrackInfo() {
		try {
			// With no track, the texts keep their last values and only the play button is
			// refreshed.
			if (!hasTrack()) {
				refreshPlayButton();
				return;
			}
			titleText.setText(service.getTrackTitle());
			artistText.setText(service.getArtistName());
			albumText.setText(service.getAlbumTitle());
			// Shows the service's position and size as they are, e.g. "3 / 10".
			indexText.setText(service.getPlaylistPosition() + " / " + service.getPlaylistSize());
			// A single URL track has no list to move in.
			boolean uriAudio = MediaExplorerSetting.getPrefBoolean(this, "isUriAudio", false);
			prevButton.setEnabled(!uriAudio);
			nextButton.setEnabled(!uriAudio);
		} catch (RemoteException e) {
			Logger.e(TAG, "RemoteException :" + e.getMessage());
		}
		// Also runs after a RemoteException, so the button and progress show whatever the service
		// still answers.
		refreshPlayButton();
		refreshProgress();
	}

	/**
	 * Shows Pause while the service reports playing and Play otherwise; a null service or a remote
	 * failure counts as not playing.
	 */
	private void refreshPlayButton() {
		boolean playing = false;
		try {
			playing = service != null && service.isPlaying();
		} catch (RemoteException e) {
			Logger.e(TAG, "RemoteException :" + e.getMessage());
		}
		playButton.setText(playing ? R.string.audio_pause : R.string.audio_play);
	}

	private void refreshProgress() {
		try {
			if (!hasTrack()) {
				return;
			}
			long duration = service.getDuration();
			long position = service.getPosition();
			durationText.setText(MediaExplorerUtils.formatDuration(duration));
			positionText.setText(MediaExplorerUtils.formatDuration(position));
			if (!seeking) {
				// SeekBar takes ints, so the long values are cast; max and progress are set
				// together so the progress stays within the new range.
				seekBar.setMax((int) duration);
				seekBar.setProgress((int) position);
			}
		} catch (RemoteException e) {
			Logger.e(TAG, "RemoteException :" + e.getMessage());
		}
	}

	private void showPlayMode() {
		// A missing preference defaults to 512, the second entry, which is labelled repeat all.
		int mode = MediaExplorerSetting.getPrefInt(this, "key_audio.playmode", 512);
		for (int i = 0; i < PLAY_MODES.length; i++) {
			if (PLAY_MODES[i] == mode) {
				playModeButton.setText(PLAY_MODE_LABELS[i]);
				return;
			}
		}
		// An unknown stored value shows the repeat-all label without rewriting the preference.
		playModeButton.setText(PLAY_MODE_LABELS[1]);
	}

	/**
	 * Moves to the next entry and wraps around, so 1280 goes to 256; an unknown stored value is
	 * replaced by 512. showPlayMode then reads back the value written here.
	 */
	private void nextPlayMode() {
		int mode = MediaExplorerSetting.getPrefInt(this, "key_audio.playmode", 512);
		int next = 512;
		for (int i = 0; i < PLAY_MODES.length; i++) {
			if (PLAY_MODES[i] == mode) {
				next = PLAY_MODES[(i + 1) % PLAY_MODES.length];
			}
		}
		MediaExplorerSetting.putPrefInt(this, "key_audio.playmode", next);
		showPlayMode();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.audio_btn_playmode) {
			nextPlayMode();
			return;
		}
		if (id == R.id.audio_btn_equalizer) {
			startActivityForResult(new Intent(this, EqualizerActivity.class), REQUEST_EQUALIZER);
			return;
		}
		// Play, next and previous need the service; the mode and equalizer buttons above work
		// without it.
		if (service == null) {
			return;
		}
		try {
			if (id == R.id.audio_btn_play) {
				if (service.isPlaying()) {
					service.pause();
				} else if (service.getAudioSessionId() >= 0) {
					service.play();
				} else {
					// The service has stopped: start it again on the last track.
					PlaybackUtil.unbindPlayback(getApplicationContext(), connection);
					Intent serviceIntent = new Intent(this, PlaybackService.class);
					serviceIntent.putExtra("ResetAudio", false);
					serviceIntent.putExtra("lastButton", true);
					PlaybackUtil.bindPlayback(getApplicationContext(), serviceIntent, connection);
				}
			} else if (id == R.id.audio_btn_next) {
				service.next();
			} else if (id == R.id.audio_btn_prev) {
				// previous() runs only when rewindIfPastThreshold returns false.
				if (!service.rewindIfPastThreshold()) {
					service.previous();
				}
			}
		} catch (RemoteException e) {
			Logger.e(TAG, "RemoteException :" + e.getMessage());
		}
		// Updates the button right after the command instead of waiting for the state broadcast.
		refreshPlayButton();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Only user drags update the text; progress that refreshProgress sets is ignored here.
		if (fromUser) {
			positionText.setText(MediaExplorerUtils.formatDuration(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Clears the flag so the next poll moves the thumb again; the seek is skipped when the
		// service holds no track.
		seeking = false;
		try {
			if (hasTrack()) {
				service.seekTo(bar.getProgress());
			}
		} catch (RemoteException e) {
			Logger.e(TAG, "RemoteException :" + e.getMessage());
		}
	}
}
