package com.pelvedex.android.mediaexplorer.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pelvedex.android.mediaexplorer.PlaybackService;

/**
 * Receives the headset's media buttons and hands each press to the playback service as the
 * matching music.command.* action, flagged MediaButton=true as the service expects.
 */
public class AudioPlayReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A press sends a down and an up event; only the first down acts.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
			return;
		}
		String command;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				command = "music.command.playpause";
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			// Stop is sent to the service as a pause, not as a stop.
			case KeyEvent.KEYCODE_MEDIA_STOP:
				command = "music.command.pause";
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command = "music.command.next";
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command = "music.command.previous";
				break;
			// Keys not listed here are not forwarded.
			default:
				return;
		}
		Intent serviceIntent = new Intent(command);
		// The explicit class means only PlaybackService gets the command, with its action set to
		// command.
		serviceIntent.setClass(context, PlaybackService.class);
		// The service reads the MediaButton flag to tell a headset press apart.
		serviceIntent.putExtra("MediaButton", true);
		context.startService(serviceIntent);
	}
}
