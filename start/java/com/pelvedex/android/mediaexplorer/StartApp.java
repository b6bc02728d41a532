/*
 * Runs as a single JUnit test whose steps depend on their order. Native graphics are exercised
 * once on the test thread. External storage is marked mounted and the media provider is registered
 * before files are written and scanned. Permissions are granted before the launcher activity is
 * created, so its startup finds access already allowed. Each tab's activity is then built by hand
 * from its TabSpec intent, with settle() after every activity so background loaders finish before
 * texts are printed and the view is drawn.
 */
package com.pelvedex.android.mediaexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.MediaStoreStandIn;

/**
 * Starts the app on Robolectric as a phone would (see README, "Start"): fills the stand-in media
 * store from the media files of the folder in the system property "media" (small generated ones
 * when none is given), grants storage access, starts the launcher intent, then starts each tab's
 * content as the TabHost would, printing the texts each tab shows and writing a PNG of it under
 * target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Each tag must match one the main activity gives its TabHost, or getSpecByTag yields no spec
     * and the loop fails; the order here is only the order of output.
     */
    private static final String[] TABS = {"video", "image", "music", "explorer"};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        warmUpGraphics(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File root = Environment.getExternalStorageDirectory();
        // A static on MediaQueryHelper, set before any activity starts; it points inside the same
        // external storage root as the media.
        MediaQueryHelper.secretFolderPath = new File(root, "SecretFolder").getAbsolutePath();

        File media = new File(root, "Media");
        media.mkdirs();
        // No property gives the empty default and selects generated files; a path that is not a
        // folder makes copyMedia throw.
        String folder = System.getProperty("media", "");
        if (folder.isEmpty()) {
            generateMedia(media);
        } else {
            copyMedia(new File(folder), media);
        }
        // The device's media scanner finds the files.
        app.getContentResolver().call("media", "scan_file", media.getAbsolutePath(), null);

        // The user taps Allow on the storage request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // The launcher activity is found through the manifest instead of being named here; the
        // cast throws if it is not a MediaTabActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MediaTabActivity main = (MediaTabActivity) Robolectric
                .buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // A dialog may or may not be showing after setup; if one is, its title and message are
        // printed and its positive button pressed.
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        if (history != null && history.isShowing()) {
            System.out.println("[dialog] " + shadowOf(history).getTitle() + ": " + shadowOf(history).getMessage());
            history.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        settle();

        File out = new File("target/start");
        out.mkdirs();
        for (String tag : TABS) {
            TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
            // The spec's content intent is built directly into an activity, so every tab's screen
            // appears even though only one tab is current.
            Intent content = shadowOf(spec).getContentAsIntent();
            Activity tab = Robolectric
                    .buildActivity(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content)
                    .setup().get();
            settle();
            System.out.println("=== tab " + tag + " (" + tab.getClass().getSimpleName() + ")");
            printTexts(tab.getWindow().getDecorView());
            File png = new File(out, tag + ".png");
            screenshot(tab.getWindow().getDecorView(), png);
            System.out.println("screen: " + png.getPath());
        }
    }

    /**
     * Robolectric's native graphics must first be used on this thread: a first decode on a
     * thumbnail loader's thread aborts or stalls the JVM. This does what the loaders do once.
     */
    private static void warmUpGraphics(Application app) throws IOException {
        File png = new File(app.getCacheDir(), "warmup.png");
        writeImage(png, Color.BLACK);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass reads just the size; the second pass decodes at half size, 64x48 to
        // 32x24, which is then scaled to 16x16 and drawn.
        BitmapFactory.decodeFile(png.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 2;
        Bitmap decoded = BitmapFactory.decodeFile(png.getPath(), options);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, 16, 16, true);
        new Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)).drawBitmap(scaled, 0, 0, null);
        png.delete();
    }

    /** Lets the loaders' background work finish and the main thread handle its results. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 100 ms give background threads about two seconds, idling the main
        // looper between sleeps so the results they post get handled.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A last idle handles anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // Returning here skips the view's whole subtree, so nothing inside a hidden group is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null and whitespace-only texts are skipped; others print trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View view, File png) throws IOException {
        // createBitmap rejects a zero width or height, which a view that was never laid out would
        // have, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void copyMedia(File from, File to) throws IOException {
        File[] files = from.listFiles();
        // listFiles gives null when the path is missing or not a directory.
        if (files == null) {
            throw new IOException("no such folder: " + from);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                File sub = new File(to, file.getName());
                sub.mkdirs();
                copyMedia(file, sub);
            } else {
                // REPLACE_EXISTING lets a second run copy over files left by an earlier one.
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** An mp3, a video and two images, each a few bytes (the images real PNGs). */
    private static void generateMedia(File dir) throws IOException {
        // Only the two PNGs are decodable images; the other two files are short byte arrays named
        // by extension.
        Files.write(new File(dir, "song.mp3").toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        Files.write(new File(dir, "clip.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        writeImage(new File(dir, "red.png"), Color.RED);
        writeImage(new File(dir, "blue.png"), Color.BLUE);
    }

    private static void writeImage(File file, int color) throws IOException {
        // A solid 64x48 image; PNG is lossless, so the quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
