/*
 * Exercises the video tab under Robolectric. setUp registers MediaStoreStandIn for the "media"
 * authority, writes three video files of known sizes into two external-storage folders and inserts
 * rows whose ids are out of title order. Tests open VideoListActivity and switch between the
 * title, folder and date views through title-bar buttons and the option popup. They read what the
 * list shows by inflating every adapter position. Playback tests build VideoPlayActivity from the
 * intent the list started, and the last two tests drive MediaSeekBarController and ClockThread
 * directly.
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvedex.android.mediaexplorer.mediaplayer.VideoPlayActivity;
import com.pelvedex.android.mediaexplorer.preferences.VideoSortPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.MediaStoreStandIn;

/**
 * The video tab: three stand-in videos, Alpha and Bravo in Movies, Charlie in Trips, stored out of
 * title order and with sizes Alpha 300, Bravo 100, Charlie 200.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTabTest {

    private ContentResolver resolver;
    private File movies;
    /**
     * Charlie gets id 1 though it sorts last by title, so code that treats ids as list positions
     * would fail these tests.
     */
    private long alphaId = 2, bravoId = 3, charlieId = 1;
    /**
     * Charlie's date is DAY0 plus one day, which gives the date view two distinct rows.
     */
    private static final long DAY0 = 1700049600000L; // 2023-11-15 12:00 UTC: the same day in any zone within 12 h

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaQueryHelper.getInstance().clearConditions();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File root = Environment.getExternalStorageDirectory();
        movies = new File(root, "Movies");
        File trips = new File(root, "Trips");
        // Charlie is inserted first, so the provider's insertion order differs from title order
        // and the lists must sort.
        addVideo(charlieId, new File(trips, "charlie.mp4"), "Charlie", 200);
        addVideo(alphaId, new File(movies, "alpha.mp4"), "Alpha", 300);
        // Sizes 300, 100 and 200 give the size-descending order Alpha, Charlie, Bravo.
        addVideo(bravoId, new File(movies, "bravo.mp4"), "Bravo", 100);
        // list rows rather than grid cells
        MediaExplorerSetting.putPrefInt(RuntimeEnvironment.getApplication(), "key_video.disptype", 0);
    }

    private void addVideo(long id, File file, String title, int size) throws Exception {
        // Creates the Movies or Trips folder before the file is written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Writes size zero bytes, so the file's length on disk equals the SIZE column.
        out.write(new byte[size]);
        out.close();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media._ID, id);
        v.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Video.Media.TITLE, title);
        v.put(MediaStore.Video.Media.SIZE, size);
        v.put(MediaStore.Video.Media.DURATION, 60000);
        // Charlie was taken a day after the other two
        v.put(MediaStore.Video.Media.DATE_TAKEN, DAY0 + (id == charlieId ? 86400000L : 0));
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * DataType 1 opens the list on the video data.
     */
    private VideoListActivity startList() {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class,
                new Intent().putExtra("DataType", 1)).setup().get();
        idle();
        return activity;
    }

    /** The text of one view id in every row the list shows. */
    private static List<String> rows(VideoListActivity activity, int textId) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position, whether
            // or not the ListView has laid it out.
            View row = adapter.getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void tapRow(VideoListActivity activity, int position) {
        ListView list = activity.getListView();
        View row = list.getAdapter().getView(position, null, list);
        // Passes the adapter's own item id, which for video rows is the provider id.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    private static String titleBar(Activity activity) {
        return ((TextView) activity.findViewById(R.id.left_text)).getText().toString();
    }

    /** Picks an item of the option popup (the title-bar menu button), as a user would. */
    private static void chooseOption(VideoListActivity activity, int itemId) {
        // Clicking the title-bar menu button creates the popup that getLatestPopupMenu returns.
        activity.findViewById(R.id.option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item listener is invoked directly with the chosen menu item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private Uri videoUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void listsTitlesInNameOrderAndFoldersThatOpenOnTheirVideos() {
        VideoListActivity activity = startList();
        // The list opens in the title view with rows in name order.
        assertEquals("Title", titleBar(activity));
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), rows(activity, R.id.videotitle));

        activity.findViewById(R.id.type_folder).performClick();
        idle();
        assertEquals("Folder", titleBar(activity));
        // The folder view lists an "All" row first, then the folders by name.
        assertEquals(List.of(activity.getString(R.string.all), "Movies", "Trips"),
                rows(activity, R.id.pathname));

        // Movies holds two videos, Trips one; "All" holds the three.
        tapRow(activity, 1);
        // Movies, row 1, is expected to hold Alpha and Bravo only.
        assertEquals("Folder > Movies", titleBar(activity));
        assertEquals(List.of("Alpha", "Bravo"), rows(activity, R.id.videotitle));

        // Back inside a folder returns to the folder rows: All, Movies and Trips, so 3.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(3, activity.getListView().getAdapter().getCount());
        tapRow(activity, 2);
        assertEquals("Folder > Trips", titleBar(activity));
        assertEquals(List.of("Charlie"), rows(activity, R.id.videotitle));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        // Row 0, "All", brings back all three videos.
        tapRow(activity, 0);
        assertEquals("Folder > All", titleBar(activity));
        assertEquals(3, activity.getListView().getAdapter().getCount());
    }

    @Test
    public void sizeDescendingReordersAndSearchNarrows() {
        VideoListActivity activity = startList();
        // Orders by size from largest down: 300, 200, 100 gives Alpha, Charlie, Bravo.
        chooseOption(activity, R.id.menu_item_sort_size_down);
        assertEquals(List.of("Alpha", "Charlie", "Bravo"), rows(activity, R.id.videotitle));
        // the choice is kept for the title view
        assertEquals(R.id.menu_item_sort_size_down, VideoSortPreference.getInstance().getTitleSortType(activity));

        chooseOption(activity, R.id.menu_search);
        Intent input = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InputDialogActivity.class.getName(), input.getComponent().getClassName());
        // Stands in for the input dialog returning "ar"; among the titles only "Charlie" contains
        // it.
        shadowOf(activity).receiveResult(input, Activity.RESULT_OK,
                new Intent().putExtra("InputValue", "ar"));
        idle();
        assertEquals(List.of("Charlie"), rows(activity, R.id.videotitle));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheRowAndTheFile() {
        VideoListActivity activity = startList();
        ListView list = activity.getListView();
        View row = list.getAdapter().getView(1, null, list);
        // The context menu is built directly; the menu info names row 1, Bravo in title order,
        // with Bravo's id.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(row, 1, bravoId));
        // For a video row the delete item is shown and the rename item is hidden.
        assertTrue(menu.findItem(R.id.menu_item_playlist_delete).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_playlist_rename).isVisible());
        // The file-info dialog must show both the title and the full path.
        activity.onContextItemSelected(menu.findItem(R.id.menu_item_playlist_fileinfo));
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message))
                .getText().toString();
        assertTrue(details, details.contains("Bravo") && details.contains(new File(movies, "bravo.mp4").getPath()));
        activity.onContextItemSelected(menu.findItem(R.id.menu_item_playlist_delete));

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Bravo"));
        // Confirming must delete Bravo's file and its provider row, leaving Alpha's file and the
        // other rows in place.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(movies, "bravo.mp4").exists());
        assertTrue(new File(movies, "alpha.mp4").exists());
        assertEquals(List.of("Alpha", "Charlie"), rows(activity, R.id.videotitle));
        Cursor gone = resolver.query(videoUri(bravoId), null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void tapOnSecondVideoOfAFolderPlaysItThenNextPlaysTheFolderNext() {
        VideoListActivity activity = startList();
        activity.findViewById(R.id.type_folder).performClick();
        idle();
        tapRow(activity, 1); // Movies
        // Inside Movies, row 1 is Bravo, so the play intent carries Bravo's URI.
        tapRow(activity, 1); // its second video, Bravo

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(videoUri(bravoId), play.getData());
        // A video opened from a folder carries no date extra.
        assertNull(play.getStringExtra("continue_info_date"));

        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play)
                .setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.surface_view);
        assertEquals(videoUri(bravoId).toString(), shadowOf(video).getVideoURIString());
        // The counter shows the place within the folder's two videos, not among all three.
        assertEquals("2/2", ((TextView) player.findViewById(R.id.video_playing_num)).getText().toString());

        // Next after Bravo is the folder's next (wrapping to Alpha in the default repeat-all
        // mode), not Charlie, which follows Bravo among all videos.
        player.findViewById(R.id.btn_replay_next).performClick();
        assertEquals(videoUri(alphaId).toString(), shadowOf(video).getVideoURIString());
        assertEquals("1/2", ((TextView) player.findViewById(R.id.video_playing_num)).getText().toString());
        assertFalse(player.isFinishing());
    }

    @Test
    public void datesOpenOnTheirVideosAndBackAtTheTopAsksBeforeExit() {
        VideoListActivity activity = startList();
        activity.findViewById(R.id.type_time).performClick();
        idle();
        assertEquals("Date", titleBar(activity));
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        // SimpleDateFormat uses the default zone; DAY0 sits at midday UTC so both days format the
        // same in any zone within 12 hours.
        String first = day.format(new Date(DAY0));
        String second = day.format(new Date(DAY0 + 86400000L));
        assertEquals(List.of(first, second), rows(activity, R.id.text_albumname));

        tapRow(activity, 1);
        assertEquals("Date > " + second, titleBar(activity));
        assertEquals(List.of("Charlie"), rows(activity, R.id.videotitle));
        tapRow(activity, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        // A video opened from a date row carries that date and no folder extra.
        assertEquals(second, play.getStringExtra("continue_info_date"));
        assertNull(play.getStringExtra("continue_info_bucket"));

        // The first Back leaves the date's videos for the date rows; the second, at the top level,
        // asks before exiting.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals("Date", titleBar(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_confirm__message),
                shadowOf(exit).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Only the positive button makes the activity finish.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRightAfterResumeClosesThePlayerAndKeepsThePosition() {
        ContentValues v = new ContentValues();
        // Alpha is given a saved position of 30000 ms before the list opens.
        v.put(MediaStore.Video.VideoColumns.BOOKMARK, 30000);
        resolver.update(videoUri(alphaId), v, null, null);
        VideoListActivity activity = startList();
        tapRow(activity, 0);
        ActivityController<VideoPlayActivity> player = Robolectric.buildActivity(
                VideoPlayActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Confirms the dialog the player shows on start for this bookmarked video.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        player.get().onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.pause().stop().destroy();
        // Advancing two seconds runs any delayed work posted during close; the saved position must
        // still read 30000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Cursor c = resolver.query(videoUri(alphaId),
                new String[] { MediaStore.Video.VideoColumns.BOOKMARK }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(30000, c.getInt(0));
        c.close();
    }

    @Test
    public void viewModeButtonSwitchesToTheGridWhoseCellsPlay() {
        VideoListActivity activity = startList();
        // The view-mode button hides the ListView and shows the grid, whose cells put each title
        // in text_albumname.
        activity.findViewById(R.id.view_mode_change_button).performClick();
        idle();
        GridView grid = (GridView) activity.findViewById(R.id.myGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.getListView().getVisibility());
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            cells.add(((TextView) cell.findViewById(R.id.text_albumname)).getText().toString());
        }
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), cells);

        // Cell 2 is Charlie, so the id passed is charlieId, 1.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, charlieId);
        assertEquals(videoUri(charlieId), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void dragPastTheBufferKeepsThePlaceInsteadOfRestarting() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The landscape layout is inflated only to obtain the control bar the controller drives.
        LinearLayout controls = (LinearLayout) host.getLayoutInflater()
                .inflate(R.layout.layout_mediabase_land, null).findViewById(R.id.layout_videocontrol);
        // Reporting 50% buffered with a 60000 ms duration puts the buffered limit at 30000 ms.
        VideoView video = new VideoView(host) {
            @Override
            public int getBufferPercentage() {
                return 50;
            }
        };
        shadowOf(video).setDuration(60000);
        video.seekTo(10000);
        MediaSeekBarController controller = new MediaSeekBarController(host, video, controls, true);
        controller.showControls(); // buffered up to 30000
        SeekBar seek = (SeekBar) controls.findViewById(R.id.seek);

        controller.onStartTrackingTouch(seek);
        // 45000 lies beyond the 30000 ms buffer, so the position stays at 10000; 20000 lies inside
        // it and is sought to.
        controller.onProgressChanged(seek, 45000, true);
        assertEquals(10000, video.getCurrentPosition());
        controller.onProgressChanged(seek, 20000, true);
        assertEquals(20000, video.getCurrentPosition());
    }

    @Test
    public void clockThreadEndsWhenInterrupted() throws Exception {
        ClockThread clock = new ClockThread();
        clock.interrupt();
        // join waits at most 3000 ms, so a thread that keeps running cannot hang the test.
        clock.join(3000);
        assertFalse(clock.isAlive());
    }
}
