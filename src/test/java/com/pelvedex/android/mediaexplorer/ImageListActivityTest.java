/*
 * Tests ImageListActivity and ImagePlayStartActivity against real PNG files whose rows are
 * inserted through the content resolver. Each test starts from an emptied root, a freshly
 * registered media provider and a reset MediaQueryHelper. setUp adds four images in two folders:
 * three share one date taken and one has another. Tests store a display mode in preferences before
 * starting the activity, then read row texts, drive menus and keys, and poll for work done off the
 * main thread. The slideshow helper advances looper time to watch the viewer step through images
 * until it finishes.
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.mediaplayer.ImagePlayStartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import standin.MediaStoreStandIn;

/**
 * The image tab as a user drives it: lists by title, folder and date, delete, the viewer and its
 * slideshow, and the restore from the secret folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExplorerModeActivityTest.ScanThroughShadow.class)
public class ImageListActivityTest {

    // MediaQueryHelper keeps the storage root in a static field, read once per sandbox.
    private static File root;
    // 2024/01/02 and 2024/03/04 at noon UTC, the same local day in any zone
    private static final long JAN_2 = 1704196800000L;
    private static final long MAR_4 = 1709553600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Resolver for the provider registered in setUp; image() and the tests use it to insert,
     * update and query rows.
     */
    private final ContentResolver resolver = app.getContentResolver();
    private ImageListActivity activity;

    @Before
    public void setUp() throws IOException {
        // Only the first test chooses the temp folder; root is then the secret folder's parent for
        // the rest of the sandbox.
        if (root == null) {
            ShadowEnvironment.setExternalStorageDirectory(
                    Files.createTempDirectory("storage").toAbsolutePath());
            root = new File(MediaQueryHelper.secretFolderPath).getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // root is deleted and recreated, so no file from an earlier test remains.
        delete(root);
        root.mkdirs();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // getInstance returns a shared helper, so its state and query conditions are cleared
        // before each test.
        MediaQueryHelper.getInstance().reset();
        MediaQueryHelper.getInstance().clearConditions();
        // Display type 0 gives the list that rows() reads; tests that need the grid store 1 before
        // start.
        MediaExplorerSetting.putPrefInt(app, "key_image.disptype", 0);

        // Inserted out of title order, so a listing sorted by title shows the sort and not the
        // insert order. DCIM holds three images with one date and Pictures one with the other.
        image("DCIM/b.png", "Bravo", JAN_2);
        image("DCIM/a.png", "Alpha", JAN_2);
        image("Pictures/d.png", "Delta", MAR_4);
        image("DCIM/c.png", "Charlie", JAN_2);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Writes an 8x6 PNG and inserts its row. A null taken stores a null DATE_TAKEN, which the date
     * mode lists under No date.
     */
    private File image(String path, String title, Long taken) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.TITLE, title);
        v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work (loaders, tasks, scans) while running the main thread. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    /** Opens the image tab in the given display mode ("title", "bucket_display_name", "datetaken"). */
    private void start(String mode) {
        // The mode is stored before the build so the activity reads it while starting; the final
        // idle runs the work it posted.
        MediaExplorerSetting.putPrefString(app, "key_image.dispmode", mode);
        activity = Robolectric.buildActivity(ImageListActivity.class,
                new Intent().putExtra("DataType", 2)).setup().get();
        idle();
    }

    private ListView list() {
        return activity.getListView();
    }

    /** What each row shows, read from its view. */
    private List<String> rows() {
        // Thumbnail rows hold the title in imagetitle and group rows their name in pathname, so
        // the view id follows the adapter type. Each row is built fresh with no convertView.
        ListAdapter adapter = list().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list()).findViewById(
                    adapter instanceof com.pelvedex.android.mediaexplorer.adapters.ImageThumbnailListAdapter
                            ? R.id.imagetitle : R.id.pathname);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private void contextItem(int position, int itemId) {
        // Sets the row directly instead of long-pressing; RoboMenuItem carries only the id, so the
        // handler works from selectedPosition.
        activity.selectedPosition = position;
        activity.onContextItemSelected(new RoboMenuItem(itemId));
    }

    private ImagePlayStartActivity openViewer() {
        // Consumes the next started intent, checks that it targets the viewer, and builds the
        // viewer from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePlayStartActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImagePlayStartActivity.class, intent).setup().get();
    }

    private void awaitShown(final ImagePlayStartActivity viewer, final String title) throws Exception {
        // The title can change before the bitmap is decoded, so both conditions are awaited.
        await(() -> title.equals(String.valueOf(viewer.getTitle()))
                && ((ImageView) viewer.findViewById(R.id.image_play_view)).getDrawable() != null);
    }

    @Test
    public void listsByTitleAndByFolderWithAllFirst() {
        start("title");
        // Title mode sorts by title whatever the insert order, and the header reads Title.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), rows());
        assertEquals("Title", ((TextView) activity.findViewById(R.id.left_text)).getText().toString());

        // the same images as a grid of thumbnails, and back to the list
        activity.findViewById(R.id.view_mode_change_button).performClick();
        idle();
        android.widget.GridView grid = activity.findViewById(R.id.myGrid);
        assertEquals(4, grid.getAdapter().getCount());
        // Grid position 2 is Charlie, in the same order as the list.
        assertEquals("Charlie", ((TextView) grid.getAdapter().getView(2, null, grid)
                .findViewById(R.id.text_albumname)).getText().toString());
        activity.findViewById(R.id.view_mode_change_button).performClick();
        idle();

        activity.findViewById(R.id.type_folder).performClick();
        idle();
        // Folder mode lists All first, then the folders by name.
        assertEquals(Arrays.asList("All", "DCIM", "Pictures"), rows());
        assertEquals("Folder", activity.getTitle().toString());

        // "All" opens every image, a folder only its own
        shadowOf(list()).performItemClick(2);
        idle();
        assertEquals(Arrays.asList("Delta"), rows());
        // Position 2 is Pictures, so only Delta shows and the title names the path taken.
        assertEquals("Folder > Pictures", activity.getTitle().toString());
        // Back returns from a folder's images to the folder list instead of leaving the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        shadowOf(list()).performItemClick(0);
        idle();
        // Position 0, All, lists all four images.
        assertEquals(4, rows().size());
    }

    @Test
    public void dateGroupOpensItsImages() {
        start("datetaken");
        // Groups are All, then each date taken written as year/month/day.
        assertEquals(Arrays.asList("All", "2024/01/02", "2024/03/04"), rows());
        shadowOf(list()).performItemClick(1);
        idle();
        // in the date sort, which leaves images of one moment in store order
        assertEquals(new TreeSet<>(Arrays.asList("Alpha", "Bravo", "Charlie")), new TreeSet<>(rows()));
        // Comparing sets ignores order and duplicates, so the size check catches a repeated row.
        assertEquals(3, rows().size());
        assertEquals("Date > 2024/01/02", activity.getTitle().toString());
    }

    @Test
    public void detailsOfAnImageWithoutMimeTypeShowADash() {
        ContentValues v = new ContentValues();
        // Alpha's MIME type is set to null in the store.
        v.putNull(MediaStore.Images.Media.MIME_TYPE);
        resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v,
                MediaStore.Images.Media.TITLE + "=?", new String[] { "Alpha" });
        start("title");
        // as the details item builds it (Robolectric's showDialog prepares a dialog not yet created)
        activity.cursor.moveToFirst();
        // Alpha is first by title, so the dialog built after moving to the first row describes it;
        // show() creates its views.
        Dialog details = activity.onCreateDialog(4);
        details.show();
        TextView text = details.findViewById(R.id.dialog_message);
        // The MIME label must be followed directly by a dash in place of a type.
        assertTrue(text.getText().toString().contains(app.getString(R.string.file_info_mime) + "－"));
    }

    @Test
    public void deleteRemovesOneImage() {
        start("title");
        // Position 1 in title order is Bravo; confirming removes both its row and its file.
        contextItem(1, R.id.menu_item_playlist_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), rows());
        assertFalse(new File(root, "DCIM/b.png").exists());
    }

    @Test
    public void tapOpensViewerOnThatImageAndNextShowsTheFollowingOne() throws Exception {
        start("title");
        // Position 1 opens the viewer on Bravo; DPAD_RIGHT then moves to Charlie, the next title.
        shadowOf(list()).performItemClick(1);
        ImagePlayStartActivity viewer = openViewer();
        awaitShown(viewer, "Bravo");

        viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        awaitShown(viewer, "Charlie");
        viewer.finish();
    }

    @Test
    public void folderSlideshowWalksThatFolderOnly() throws Exception {
        start("bucket_display_name");
        contextItem(1, R.id.menu_item_images_slideshow); // DCIM
        // The slideshow shows only DCIM's three images, by title, and ends without Delta.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), slideshow());
    }

    /** The titles the opened slideshow shows as it moves on by itself until its last image. */
    private List<String> slideshow() throws Exception {
        ImagePlayStartActivity viewer = openViewer();
        List<String> shown = new ArrayList<>();
        shown.add(String.valueOf(viewer.getTitle()));
        // At most 300 rounds. Each sleeps 10 ms of real time for background decodes and advances
        // the main looper 500 ms so delayed messages become due.
        for (int i = 0; i < 300 && !viewer.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            String title = String.valueOf(viewer.getTitle());
            // Only a change of title is recorded, so an image shown over several rounds counts
            // once.
            if (!title.equals(shown.get(shown.size() - 1))) {
                shown.add(title);
            }
        }
        // The viewer must close by itself after its last image within the allowed rounds.
        assertTrue(viewer.isFinishing());
        return shown;
    }

    @Test
    public void noDateSlideshowShowsOnlyTheUndatedImages() throws Exception {
        // Echo has no date and Golf shares Delta's date, so only Echo falls under No date.
        image("Trips/e.png", "Echo", null);
        image("Trips/g.png", "Golf", MAR_4);
        start("datetaken");
        // indexOf finds the No date row wherever it is sorted.
        contextItem(rows().indexOf("No date"), R.id.menu_item_images_slideshow);
        assertEquals(Arrays.asList("Echo"), slideshow());
    }

    @Test
    public void viewModeButtonSwitchesTheGridToTheList() {
        // the user taps, which puts the window in touch mode
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Type 1 starts in the grid; the button switches to the list, whose rows are titles.
        MediaExplorerSetting.putPrefInt(app, "key_image.disptype", 1);
        start("title");
        activity.findViewById(R.id.view_mode_change_button).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), rows());
    }

    @Test
    public void dateGridShowsNoDateBesideTheDates() throws Exception {
        image("Trips/e.png", "Echo", null);
        MediaExplorerSetting.putPrefInt(app, "key_image.disptype", 1);
        start("datetaken");
        android.widget.GridView grid = activity.findViewById(R.id.myGrid);
        List<String> shown = new ArrayList<>();
        // Reads the grid's laid-out children, so the check covers the cells actually shown and not
        // only the adapter.
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_albumname)).getText().toString());
        }
        assertEquals(new TreeSet<>(Arrays.asList("2024/01/02", "2024/03/04", "No date")), new TreeSet<>(shown));
    }

    @Test
    public void restoredImageReturnsToItsPlaceAndTheDialogCloses() throws Exception {
        final File hidden = image("SecretFolder/DCIM/e.png", "Echo", MAR_4);
        final File restored = new File(root, "DCIM/e.png");
        // The hidden image is listed only while showSecret is on.
        MediaQueryHelper.getInstance().setShowSecret(true);
        start("title");
        List<String> titles = rows();
        contextItem(titles.indexOf("Echo"), R.id.menu_item_restore_secret_mode);

        // the wait dialog goes up, and is removed once the files are back and scanned
        await(() -> shadowOf(activity).getDialogById(256) != null);
        await(() -> shadowOf(activity).getDialogById(256) == null);
        assertTrue(restored.exists());
        assertFalse(hidden.exists());
        // Exactly one store row has the restored path, so the moved file was recorded once.
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[] { restored.getAbsolutePath() }, null);
        assertEquals(1, c.getCount());
        c.close();
        // the list reloads and shows the restored file
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The reloaded row shows e and not the inserted title Echo, so it comes from the restored
        // row and not the hidden one.
        assertTrue(rows().contains("e"));
        assertFalse(rows().contains("Echo"));
    }

    @Test
    public void viewerShowsAFileUriAlone() throws Exception {
        File file = image("Download/x.png", "X", MAR_4);
        // The viewer gets only a file URI and MediaType 2, with no list behind it.
        ImagePlayStartActivity viewer = Robolectric.buildActivity(ImagePlayStartActivity.class,
                new Intent().setData(Uri.fromFile(file)).putExtra("MediaType", 2)).setup().get();
        awaitShown(viewer, "x.png");
        // With no list, DPAD_RIGHT keeps the same image and its file-name title.
        viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals("x.png", viewer.getTitle().toString());
        viewer.finish();
    }

    @Test
    public void cancelledLoaderThreadDecodesNothingUntilSubmittedAgain() throws Exception {
        File file = image("DCIM/f.png", "Foxtrot", MAR_4);
        ImageLoadManager manager = ImageLoadManager.getInstance();
        Thread self = Thread.currentThread();
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // Cancelling the current thread makes decoding return null and sets mCancel on the
            // options passed in.
            manager.cancel(self, resolver);
            assertNull(manager.decodeFileDescriptor(in.getFD(), options));
            assertTrue(options.mCancel);

            // submit enables decoding again for that thread, so a fresh options object decodes the
            // file.
            manager.submit(self);
            assertNotNull(manager.decodeFileDescriptor(in.getFD(), new android.graphics.BitmapFactory.Options()));
        }
    }
}
