/*
 * Drives music playback end to end under Robolectric. setUp puts three songs backed by small files
 * into a provider registered under the "media" authority, and makes every media source report a
 * 180000 ms track. It also hands the real PlaybackService's binder to bindService. Each test opens
 * AudioPlayActivity with a hand-built intent (tapSong) or through MusicListActivity's item click
 * (tapInList). It must then call deliverStartedServiceIntent, because Robolectric records
 * startService calls instead of running them. Assertions read shared state through the service's
 * current track id and the static player returned by PlaybackService.getPlayer().
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.MediaStoreStandIn;

/**
 * Music playback as a user meets it: a song list handed to the player screen, the play modes at
 * the end of a song, next from the player, the list's now-playing bars after Back, the widget and
 * a headset button, a video pausing the music, and an equalizer preset.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackTest {

	/**
	 * Kept in alphabetical order, so the position in the title-sorted list is i and the _ID is i +
	 * 1. For example, Charlie is position 2 and id 3, which the assertions rely on.
	 */
	private static final String[] TITLES = {"Alpha", "Bravo", "Charlie"};
	/**
	 * Filled in setUp; paths[i] is the file for TITLES[i], and tapSong passes it as the intent's
	 * file path.
	 */
	private final String[] paths = new String[3];
	private Application app;
	private ServiceController<PlaybackService> serviceController;
	/**
	 * Null until a test opens a player; back() resets it to null so tearDown does not destroy the
	 * same activity twice.
	 */
	private ActivityController<AudioPlayActivity> player;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted, so code that checks the storage state before
		// querying sees a usable volume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaStoreStandIn for the "media" authority, so the inserts below and the
		// app's queries both reach it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		ContentResolver cr = app.getContentResolver();
		File dir = new File(app.getFilesDir(), "Music");
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			File f = new File(dir, TITLES[i].toLowerCase() + ".mp3");
			// The files hold three bytes only so that they exist on disk; the track length comes
			// from the media info provider set below.
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[] {1, 2, 3});
			}
			paths[i] = f.getAbsolutePath();
			ContentValues v = new ContentValues();
			// Ids run 1 to 3 in title order, matching the ids that currentSongId() is compared
			// against.
			v.put(MediaStore.Audio.Media._ID, i + 1);
			v.put(MediaStore.Audio.Media.DATA, paths[i]);
			v.put(MediaStore.Audio.Media.TITLE, TITLES[i]);
			v.put(MediaStore.Audio.Media.ARTIST, "Band");
			v.put(MediaStore.Audio.Media.ALBUM, "First");
			// Matches the 180000 ms that the media info provider below gives every source, so list
			// and player agree on the length.
			v.put(MediaStore.Audio.Media.DURATION, 180000);
			cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		}
		// Every song file (by its content URI, or the descriptor opened from its path) is a
		// three-minute track for the player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// The song list as MusicListActivity leaves it: all titles in title order.
		MediaQueryHelper.getInstance().clearConditions();
		// Sorting by TITLE keeps list positions 0, 1, 2 as Alpha, Bravo, Charlie.
		MediaQueryHelper.getInstance().sortOrder = MediaStore.Audio.Media.TITLE;

		// The service the player binds: the real one, handed to Robolectric's bindService.
		serviceController = Robolectric.buildService(PlaybackService.class).create();
		// The player's bindService then receives this service's binder, so the activity and
		// serviceController.get() act on one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlaybackService.class), serviceController.get().onBind(null));
	}

	@After
	public void tearDown() {
		if (player != null) {
			// Runs the player through its closing lifecycle in order before the service is
			// destroyed, so the player unbinds while the service still exists.
			player.pause().stop().destroy();
		}
		serviceController.destroy();
	}

	/** Taps song {@code index} of the list: opens the player as MusicListActivity does. */
	private void tapSong(int index) {
		// The extras carry media type 0, the position in the title-sorted list and that song's
		// path.
		Intent tap = new Intent(app, AudioPlayActivity.class)
				.putExtra("MediaType", 0)
				.putExtra("Index", index)
				.putExtra("intent file path", paths[index]);
		// setup() runs create, start and resume; the activity is expected to start the service
		// there, which the shadow records rather than runs.
		player = Robolectric.buildActivity(AudioPlayActivity.class, tap).setup();
		deliverStartedServiceIntent();
	}

	/** Hands the intent the app last started the service with to the service. */
	private void deliverStartedServiceIntent() {
		// Fails the test when opening the player did not start the service.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		// Clearing the record means the next call sees only services started after this point.
		shadowOf(app).clearStartedServices();
		// Calls onStartCommand directly with flags 0 and start id 1, as the system would for the
		// recorded intent.
		serviceController.get().onStartCommand(started, 0, 1);
		// Runs the messages that starting playback posted to the main looper, such as UI
		// refreshes, before assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps song {@code index} in the music list (titles, list view): the player opens and plays. */
	private ActivityController<MusicListActivity> tapInList(int index) {
		// Display type 0 is the value these tests use with getListView() on the song list.
		MediaExplorerSetting.putPrefInt(app, "key_audio.disptype", 0);
		ActivityController<MusicListActivity> list = Robolectric.buildActivity(MusicListActivity.class,
				new Intent().putExtra("DataType", 0)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A null view is enough here; both the position and the id are the index.
		list.get().getListView().performItemClick(null, index, index);
		// The list is paused and stopped as it would be while covered by the player, so back() can
		// restart it.
		list.pause().stop();
		// The player is built from the exact intent the list's click started.
		player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		deliverStartedServiceIntent();
		return list;
	}

	/** Back from the player: it closes and the list shows again. */
	private MusicListActivity back(ActivityController<MusicListActivity> list) {
		// The player's lifecycle is finished by hand, and the field is cleared so tearDown skips
		// it.
		player.pause().stop().destroy();
		player = null;
		// restart then resume runs onRestart, onStart and onResume, where the list refreshes its
		// now-playing bars.
		list.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return list.get();
	}

	private int currentSongId() {
		return serviceController.get().getCurrentTrackId();
	}

	private MediaPlayer mediaPlayer() {
		return PlaybackService.getPlayer();
	}

	@Test
	public void songTappedAtIndexTwoInTheMusicListPlaysTheThird() {
		MediaExplorerSetting.putPrefInt(app, "key_audio.disptype", 0);
		MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class,
				new Intent().putExtra("DataType", 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Position 2 in the title-sorted list is Charlie, whose id is 3.
		list.getListView().performItemClick(null, 2, 2);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(AudioPlayActivity.class.getName(), open.getComponent().getClassName());

		player = Robolectric.buildActivity(AudioPlayActivity.class, open).setup();
		deliverStartedServiceIntent();

		assertEquals(3, currentSongId());
		assertTrue(mediaPlayer().isPlaying());
		assertEquals("Charlie", ((TextView) player.get().findViewById(R.id.audio_title)).getText().toString());
		// The index label reads position plus one over the song count, so position 2 of 3 gives "3
		// / 3".
		assertEquals("3 / 3", ((TextView) player.get().findViewById(R.id.audio_index)).getText().toString());
	}

	@Test
	public void nowPlayingBarShowsAfterBackFromThePlayer() {
		MusicListActivity list = back(tapInList(2));

		assertEquals(View.VISIBLE, list.findViewById(R.id.media_NowPlayingInformation).getVisibility());
		assertEquals("Charlie", ((TextView) list.findViewById(R.id.Now_MusicName)).getText().toString());
	}

	@Test
	public void nowPlayingBarButtonPausesAndResumes() {
		View button = back(tapInList(0)).findViewById(R.id.Now_PlayControlBtn);

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mediaPlayer().isPlaying());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void lastPlayedBarPlayResumesWhereItPaused() {
		ActivityController<MusicListActivity> controller = tapInList(1);
		// Advancing the looper clock one minute lets the shadow player's position move forward
		// before the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		player.get().findViewById(R.id.audio_btn_play).performClick();
		int pausedAt = mediaPlayer().getCurrentPosition();
		MusicListActivity list = back(controller);

		// The last-played bar's play button starts the player again; the service must resume Bravo
		// at pausedAt rather than from zero.
		list.findViewById(R.id.Last_btn_play).performClick();
		player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		deliverStartedServiceIntent();

		assertEquals(2, currentSongId());
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(pausedAt, mediaPlayer().getCurrentPosition());
	}

	@Test
	public void completionInRepeatAllWrapsToTheFirst() {
		// The play-mode value under which completion of the last song is expected to wrap back to
		// the first.
		MediaExplorerSetting.putPrefInt(app, "key_audio.playmode", 512);
		tapSong(2);

		// Fires the completion listener as if Charlie, the last song, had ended.
		shadowOf(mediaPlayer()).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, currentSongId());
		assertTrue(mediaPlayer().isPlaying());
		assertEquals("Alpha", ((TextView) player.get().findViewById(R.id.audio_title)).getText().toString());
	}

	@Test
	public void completionInOneAndStopStops() {
		// The play-mode value under which completion is expected to release the player and stop
		// the service.
		MediaExplorerSetting.putPrefInt(app, "key_audio.playmode", 1280);
		tapSong(0);

		shadowOf(mediaPlayer()).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();

		// getPlayer() returns null once the service has released its player.
		assertNull(mediaPlayer());
		assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
		assertEquals(app.getString(R.string.audio_play),
				((TextView) player.get().findViewById(R.id.audio_btn_play)).getText().toString());
	}

	@Test
	public void playerNextAdvances() {
		tapSong(0);

		// From position 0 (Alpha, id 1), next is expected to reach id 2 (Bravo).
		player.get().findViewById(R.id.audio_btn_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, currentSongId());
		assertTrue(mediaPlayer().isPlaying());
		assertEquals("Bravo", ((TextView) player.get().findViewById(R.id.audio_title)).getText().toString());
	}

	@Test
	public void playerPlayButtonPausesAndResumes() {
		tapSong(0);
		View play = player.get().findViewById(R.id.audio_btn_play);

		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mediaPlayer().isPlaying());
		assertEquals(app.getString(R.string.audio_play), ((TextView) play).getText().toString());

		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(app.getString(R.string.audio_pause), ((TextView) play).getText().toString());
	}

	@Test
	public void deletingThePlayingSongStopsIt() {
		tapSong(1);

		// Id 2 is Bravo, the song tapSong(1) started, so the deletion hits the playing song.
		app.sendBroadcast(new Intent("audio.deleted").putExtra("deleteaudioid", 2));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(mediaPlayer());
		assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());

		// A video started afterwards pauses the released player without a crash, and nothing plays.
		app.sendBroadcast(new Intent("video.playstart"));
		shadowOf(Looper.getMainLooper()).idle();
		// Written so that it passes whether the player is still null or exists but is not playing.
		assertFalse(mediaPlayer() != null && mediaPlayer().isPlaying());
	}

	@Test
	public void widgetNextAdvances() {
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
		// createWidget instantiates the provider and inflates this layout for a new widget id.
		int widgetId = widgets.createWidget(AudioAppWidgetProvider.class, R.layout.layout_audio_widget);
		tapSong(0);

		// The playing service refreshed the widget with its title and the control buttons.
		assertEquals("Alpha", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.text_title)).getText().toString());
		// The button's click ends in a service start that is only recorded, so it has to be
		// delivered by hand.
		widgets.getViewFor(widgetId).findViewById(R.id.btn_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliverStartedServiceIntent();

		assertEquals(2, currentSongId());
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void widgetKeepsItsButtonsAfterAColourChange() {
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(AudioAppWidgetProvider.class, R.layout.layout_audio_widget);
		tapSong(0);
		// Builds the settings activity only to reach its colour preference.
		ListPreference colour = (ListPreference) Robolectric.buildActivity(MediaExplorerSetting.class).setup().get()
				.findPreference("key_preference_coloration");
		// The change listener is called directly because setValue by itself does not invoke it.
		colour.getOnPreferenceChangeListener().onPreferenceChange(colour, "1");
		colour.setValue("1");
		shadowOf(Looper.getMainLooper()).idle();

		// After the colour change, the widget must still show the title and its next button must
		// still reach the service.
		assertEquals("Alpha", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.text_title)).getText().toString());
		widgets.getViewFor(widgetId).findViewById(R.id.btn_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliverStartedServiceIntent();
		assertEquals(2, currentSongId());
	}

	@Test
	public void mediaButtonNextAdvances() {
		tapSong(1);

		// A key-down event for the next key; from Bravo (id 2) it should reach Charlie (id 3).
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		app.sendBroadcast(press);
		shadowOf(Looper.getMainLooper()).idle();
		deliverStartedServiceIntent();

		assertEquals(3, currentSongId());
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void videoStartPausesTheMusicAndVideoStopResumesIt() {
		tapSong(0);

		// The music pauses on the video-start broadcast and resumes on the video-stop one.
		app.sendBroadcast(new Intent("video.playstart"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mediaPlayer().isPlaying());

		app.sendBroadcast(new Intent("video.playstop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void equalizerPresetChosenIsReturnedAndApplied() {
		tapSong(0);
		// The device's equalizer for the playing session offers three presets.
		Equalizer equalizer = ReflectionHelpers.getStaticField(EqualizerWrapper.class, "equalizer");
		// Sets the preset count the equalizer reports to 3, so the chooser shows an OFF row plus
		// three preset rows, which is the 4 asserted below.
		ReflectionHelpers.callInstanceMethod(equalizer, "setParameter",
				ReflectionHelpers.ClassParameter.from(int.class, Equalizer.PARAM_GET_NUM_OF_PRESETS),
				ReflectionHelpers.ClassParameter.from(short.class, (short) 3));

		player.get().findViewById(R.id.audio_btn_equalizer).performClick();
		// The equalizer button starts the chooser for a result, so its intent is taken from the
		// for-result record.
		Intent open = shadowOf(player.get()).getNextStartedActivityForResult().intent;
		EqualizerActivity chooser = Robolectric.buildActivity(EqualizerActivity.class, open).setup().get();
		ListView list = chooser.getListView();
		assertEquals(4, list.getAdapter().getCount());
		// Row 0 is OFF, so row 2 is preset 1.
		list.performItemClick(list.getChildAt(2), 2, 2);

		// -9 is only the default used when the extra is missing.
		assertEquals(1, shadowOf(chooser).getResultIntent().getIntExtra("equalizer_preset", -9));
		assertEquals(1, equalizer.getCurrentPreset());
		assertTrue(equalizer.getEnabled());
		// The chosen preset is also stored in preferences, so the -1 default would show that
		// nothing was saved.
		assertEquals(1, MediaExplorerSetting.getPrefInt(app, "key_preference_equalizer", -1));
	}
}
