/*
 * Starts the video, image and explorer activities against real PNG files and rows inserted into
 * the media provider. It then builds list rows through each adapter and checks their views. Native
 * graphics mode gives real bitmap pixels, so the centre colour of a row's image shows which file's
 * thumbnail landed. Thumbnails load on background threads, so tests poll while running the main
 * looper. Each test starts with an empty thumbnail cache and ends by destroying its activity.
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.adapter.FileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.MediaStoreStandIn;

/**
 * List rows of the video, image and explorer tabs: their texts, and thumbnails that arrive from the
 * background loaders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListThumbnailsTest {
    // MediaQueryHelper and ExplorerModeActivity read the storage root once per sandbox (static
    // fields), so every test uses the folder they saw.
    private static File root;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller of the last started activity so tearDown can end it.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() throws IOException {
        // Chosen only once; root is the secret folder's parent, matching the static fields.
        if (root == null) {
            ShadowEnvironment.setExternalStorageDirectory(
                    Files.createTempDirectory("storage").toAbsolutePath());
            root = new File(MediaQueryHelper.secretFolderPath).getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder is kept and only emptied; mkdirs makes listFiles return an array.
        root.mkdirs();
        for (File f : root.listFiles()) {
            delete(f);
        }
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Clears cached thumbnails so a test cannot see a bitmap made for an earlier test's file
        // at the same path.
        MediaQueryHelper.getInstance().clearThumbnailCache();
        // The native graphics library sets itself up on first decode; do that on this thread, as
        // it fails on a loader thread.
        BitmapFactory.decodeFile(png("warmup.png", Color.BLACK, 2, 2).getPath());
        // The warmup file is removed so it appears in no listing.
        new File(root, "warmup.png").delete();
    }

    @After
    public void tearDown() {
        // Ends the activity the test started so it is not left running when the next test begins.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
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

    /** A solid-colour PNG of the given size. */
    private static File png(String name, int color, int width, int height) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so the centre pixel after decoding is that colour.
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void insertImage(File file, String title) {
        // Inserts a row with only path and title; the file need not exist yet.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.TITLE, title);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private <T extends android.app.Activity> T start(Class<T> cls, int dataType) {
        // The intent targets cls with the DataType extra. idleFor runs the main-looper messages
        // due within two seconds of looper time, delayed ones included.
        Intent intent = new Intent(app, cls).putExtra("DataType", dataType);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controller = c;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return c.get();
    }

    /** Lets the loader threads finish and their results reach the main thread. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // About four seconds of 10 ms polls; the final assert reports a thumbnail that never
        // arrived.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("thumbnail did not arrive", done.call());
    }

    /**
     * Returns the centre pixel of the shown bitmap, or 0 when there is none; 0 is fully
     * transparent, unlike the opaque colours the tests wait for.
     */
    private static int centreColour(ImageView view) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void videoRowShowsTitleSizeAndDuration() {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, new File(root, "Movies/trip.mp4").getAbsolutePath());
        v.put(MediaStore.Video.Media.TITLE, "Trip");
        // 5 MiB plus 512 KiB is 5767168 bytes, shown as 5.50MB.
        v.put(MediaStore.Video.Media.SIZE, 5L * 1024 * 1024 + 512 * 1024);
        // 3725000 ms is 3725 s, one hour, two minutes and five seconds, shown as 01:02:05.
        v.put(MediaStore.Video.Media.DURATION, 3725000L);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        MediaExplorerSetting.putPrefInt(app, "key_video.disptype", 0);

        VideoListActivity activity = start(VideoListActivity.class, 1);

        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Trip", ((TextView) row.findViewById(R.id.videotitle)).getText().toString());
        assertEquals("5.50MB", ((TextView) row.findViewById(R.id.videosize)).getText().toString());
        assertEquals("01:02:05", ((TextView) row.findViewById(R.id.videotime)).getText().toString());
    }

    @Test
    public void imageRowThumbnailArrivesThroughLoader() throws Exception {
        insertImage(png("DCIM/red.png", Color.RED, 40, 30), "Red");
        MediaExplorerSetting.putPrefInt(app, "key_image.disptype", 0);

        ImageListActivity activity = start(ImageListActivity.class, 2);

        ListView list = activity.getListView();
        final View row = list.getAdapter().getView(0, null, list);
        final ImageView image = (ImageView) row.findViewById(R.id.iamgeimage);
        waitFor(() -> centreColour(image) == Color.RED);
        // The file's 40x30 pixels come back as a thumbnail whose longer side is 80.
        assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void recycledImageRowKeepsOnlyItsNewThumbnail() throws Exception {
        // Rows are inserted before their files exist; the pixels are written once the first row's
        // title is known.
        insertImage(new File(root, "DCIM/a.png"), "A");
        insertImage(new File(root, "DCIM/b.png"), "B");
        MediaExplorerSetting.putPrefInt(app, "key_image.disptype", 0);

        ImageListActivity activity = start(ImageListActivity.class, 2);

        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // The row's first image is large and lands late; the row is rebound to a small one first.
        Cursor c = (Cursor) adapter.getItem(0);
        String first = c.getString(c.getColumnIndex(MediaStore.Images.Media.TITLE));
        // first.toLowerCase() turns A into a.png. That row's file is a 2000x2000 blue image and
        // the other is a 20x20 green one.
        png("DCIM/" + first.toLowerCase() + ".png", Color.BLUE, 2000, 2000);
        png("DCIM/" + (first.equals("A") ? "b" : "a") + ".png", Color.GREEN, 20, 20);
        View row = adapter.getView(0, null, list);
        final ImageView image = (ImageView) row.findViewById(R.id.iamgeimage);
        // Rebinding the same view to row 1 starts the small green load while the large blue one is
        // still pending.
        adapter.getView(1, row, list);
        waitFor(() -> centreColour(image) == Color.GREEN);
        // Waits in real time for the late blue decode and runs its result; the view must still
        // show green.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.GREEN, centreColour(image));
    }

    @Test
    public void explorerFolderRowGetsFolderIconAndImageRowItsThumbnail() throws Exception {
        new File(root, "Albums").mkdirs();
        png("zz_photo.png", Color.RED, 40, 30);

        ExplorerModeActivity activity = start(ExplorerModeActivity.class, 3);

        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        int folder = -1;
        int photo = -1;
        // Looks up each row by file name instead of assuming positions.
        for (int i = 0; i < adapter.getCount(); i++) {
            String name = ((FileItem) adapter.getItem(i)).getFile().getName();
            if (name.equals("Albums")) {
                folder = i;
            } else if (name.equals("zz_photo.png")) {
                photo = i;
            }
        }
        ImageView folderIcon = (ImageView) adapter.getView(folder, null, list).findViewById(R.id.folderimage);
        // The folder row must show exactly the bitmap of the directory icon resource.
        Bitmap expected = ((BitmapDrawable) app.getResources().getDrawable(
                MediaKind.DIRECTORY.getIconRes(), null)).getBitmap();
        assertNotNull(folderIcon.getDrawable());
        assertTrue(((BitmapDrawable) folderIcon.getDrawable()).getBitmap().sameAs(expected));

        final ImageView photoIcon = (ImageView) adapter.getView(photo, null, list).findViewById(R.id.folderimage);
        // The photo row's icon becomes the file's red thumbnail once it is loaded.
        waitFor(() -> centreColour(photoIcon) == Color.RED);
    }
}
