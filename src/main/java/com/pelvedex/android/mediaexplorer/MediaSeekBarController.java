/*
 * Keeps a seek bar, elapsed and total time labels and a clock label in step with a VideoView, and
 * turns user drags into seeks. showControls fades the controls in and starts updateProgress, which
 * refreshes every view and reposts itself on the seek bar each second until hideControls removes
 * it. The SeekBar callbacks track a drag: touching marks an active drag, seekByUser stops hiding
 * while the user is changing the bar, and bufferedPosition keeps seeks within the buffered part.
 * All instances read the clock text from one shared ClockThread.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvedex.android.mediaexplorer.Util.Logger;

public class MediaSeekBarController implements SeekBar.OnSeekBarChangeListener {

    /**
     * Created and started when the class loads, shared by every controller, and never stopped by
     * this class.
     */
    private static final ClockThread clockThread = new ClockThread();

    private VideoView videoView;
    private SeekBar seekBar;
    private TextView maxTimeText;
    private TextView nowTimeText;
    private TextView clockText;
    private boolean autoHide = false;
    private boolean seekByUser = false;
    private LinearLayout controlsLayout;
    /**
     * Both fade animations are reused on every show and hide, and their 200 ms duration is set
     * just before each start.
     */
    private Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    private Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    private int bufferedPosition = 0;
    private Context context;

    /**
     * Uses the looper of the thread that builds the controller and carries only the delayed hide.
     * cancelHide can clear it without touching the progress updates, which are posted on the seek
     * bar.
     */
    final Handler handler = new Handler();
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private boolean touching = false;

    public MediaSeekBarController(Context context, VideoView videoView,
            LinearLayout controlsLayout, boolean autoHide) {
        this.context = context;
        this.autoHide = autoHide;
        bindViews(videoView, controlsLayout);
    }

    /**
     * Formats milliseconds as HH:MM:SS with no wrap at 24 hours. For example, 3725000 ms is 3725
     * seconds, which gives "01:02:05", and 90000000 ms gives "25:00:00".
     */
    private static String formatTime(long mills) {
        int totalSeconds = (int) mills / 1000;
        int hour = totalSeconds / 60 / 60;
        int min = (totalSeconds / 60) % 60;
        int second = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", hour, min, second);
    }

    /**
     * Swaps in the progress drawable for the current coloration preference. It copies the old
     * bounds so the bar keeps its size.
     */
    private void applyColoration(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        Drawable drawable = res.getDrawable(getSeekbarDrawableRes(appContext));
        drawable.setBounds(seekBar.getProgressDrawable().getBounds());
        seekBar.setProgressDrawable(drawable);
        // reset the progress values so the new drawable is redrawn
        int pos = seekBar.getProgress();
        seekBar.setProgress(0);
        seekBar.setProgress(pos);
        int nowSecondary = seekBar.getSecondaryProgress();
        seekBar.setSecondaryProgress(0);
        seekBar.setSecondaryProgress(nowSecondary);
    }

    /**
     * Sets every view field, so it must run before any other method. controllerLayout must contain
     * the seek, maxTime, nowTime and clock views.
     */
    private void bindViews(VideoView videoView, LinearLayout controllerLayout) {
        this.videoView = videoView;
        this.controlsLayout = controllerLayout;
        this.seekBar = (SeekBar) controllerLayout.findViewById(R.id.seek);
        this.maxTimeText = (TextView) controllerLayout.findViewById(R.id.maxTime);
        this.nowTimeText = (TextView) controllerLayout.findViewById(R.id.nowTime);
        this.clockText = (TextView) controllerLayout.findViewById(R.id.clock);
        this.seekBar.setOnSeekBarChangeListener(this);
        applyColoration(context);
        this.maxTimeText.setText(formatTime(this.videoView.getDuration()));
    }

    /**
     * Showing always restarts the fade-in. Hiding fades out only if the controls were visible,
     * then sets them to GONE and cancels any pending auto-hide.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            fadeInAnimation.setDuration(200);
            controlsLayout.startAnimation(fadeInAnimation);
            controlsLayout.setVisibility(View.VISIBLE);
        } else {
            if (controlsLayout.getVisibility() == View.VISIBLE) {
                fadeOutAnimation.setDuration(200);
                controlsLayout.startAnimation(fadeOutAnimation);
            }
            controlsLayout.setVisibility(View.GONE);
            cancelHide();
        }
    }

    /**
     * The preference is stored as a string. "0", "1" and "5" pick plain, black and pastel, and any
     * other number falls back to plain. A non-numeric string makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int getSeekbarDrawableRes(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String valueStr = pref.getString(
                "key_preference_coloration", "0");

        switch (Integer.valueOf(valueStr)) {
        case 0:
            return R.drawable.seekbar_horizontal;

        case 1:
            return R.drawable.black_seekbar_horizontal;

        case 5:
            return R.drawable.pastel_seekbar_horizontal;

        default:
            return R.drawable.seekbar_horizontal;
        }
    }

    /**
     * Polls the VideoView for duration, position and buffer percentage. The buffered end is that
     * percentage of the duration: 40 percent of a 200000 ms video gives 80000. That value becomes
     * the secondary progress and the seek limit checked in onProgressChanged.
     */
    private void updateProgress() {
        maxTimeText.setText(formatTime(videoView.getDuration()));
        nowTimeText.setText(formatTime(videoView.getCurrentPosition()) + " / ");
        seekBar.setMax(videoView.getDuration());
        final float bufferedRatio = videoView.getBufferPercentage() / 100.0f;
        final float bufferedTime = bufferedRatio * videoView.getDuration();
        seekBar.setSecondaryProgress((int)bufferedTime);
        seekBar.setProgress(videoView.getCurrentPosition());
        bufferedPosition = (int) bufferedTime;
        // Removing before posting keeps one pending update, even when showControls runs
        // repeatedly.
        seekBar.removeCallbacks(updateRunnable);
        seekBar.postDelayed(updateRunnable, 1000);
        // Takes the latest text the shared clock thread wrote, at most about a second old.
        clockText.setText(clockThread.getTimeText());
    }

    public int getVisibility() {
        return controlsLayout.getVisibility();
    }

    /**
     * One listener serves all five buttons and the seek bar, so it must tell them apart by view
     * id.
     */
    public void setControlClickListener(View.OnClickListener listener) {
        controlsLayout.findViewById(R.id.btn_play).setOnClickListener(listener);
        controlsLayout.findViewById(R.id.btn_ff).setOnClickListener(listener);
        controlsLayout.findViewById(R.id.btn_rew).setOnClickListener(listener);
        controlsLayout.findViewById(R.id.btn_replay_next).setOnClickListener(listener);
        controlsLayout.findViewById(R.id.btn_replay_prev).setOnClickListener(listener);
        controlsLayout.findViewById(R.id.seek).setOnClickListener(listener);
    }

    public void showControls() {
        Logger.debug("MediaSeekbar", "startSeekbar");
        setControlsVisible(true);
        updateProgress();
    }

    /**
     * Does nothing while the last progress change came from the user, so the controls do not
     * vanish during a seek.
     */
    public void hideControls() {
        Logger.debug("MediaSeekbar", "stopSeekbar");
        if (!seekByUser) {
            setControlsVisible(false);
            seekBar.removeCallbacks(updateRunnable);
        }
    }

    public void cancelHide() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // hideControls refuses to hide while this is true.
        seekByUser = fromUser;
        boolean enable = true;
        // do not seek beyond the buffered part
        if (bufferedPosition != 0) {
            // A bufferedPosition of zero applies no limit. A drag past the buffered end, for
            // example to 90000 with 80000 buffered, resets the bar to 0 and skips the seek. That
            // reset calls back into this method with fromUser false, which clears seekByUser.
            if (progress > bufferedPosition) {
                seekBar.setProgress(0);
                enable = false;
            }
        }
        // Only positions dragged by touch seek the video; programmatic updates from updateProgress
        // and the reset above do not.
        if (touching && enable && fromUser) {
            videoView.seekTo(progress);
        }
        // Shows the video's actual position rather than the bar value, so a rejected drag does not
        // change the label.
        nowTimeText.setText(formatTime(videoView.getCurrentPosition()) + " / ");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touching = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A paused video clears seekByUser so hiding works again. While the video plays, the flag
        // keeps the value the last change set.
        touching = false;
        if (videoView != null) {
            if (!videoView.isPlaying()) {
                seekByUser = false;
            }
        }
        // With autoHide, schedules the controls to hide 3 seconds after the drag ends.
        if (autoHide) {
            // Each drag posts another hide. cancelHide, reached through setControlsVisible(false),
            // clears all of them.
            handler.postDelayed(hideRunnable, 3000);
        }
    }
}
