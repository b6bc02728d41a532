/*
 * Drives ExplorerModeActivity through Robolectric as a user would: listing and moving between
 * folders, opening files, creating, renaming, deleting, copying and pasting, and entering and
 * restoring the secret folder. Each test writes real files under one shared storage root and
 * starts the activity. It then acts through list clicks, context and options menus built here,
 * answered input dialogs and confirmed alert dialogs. The helpers run queued main-looper messages
 * after each action. waitUntil polls with real sleeps for work that finishes off the main thread.
 * The class-level shadow routes media scanner calls to the platform code.
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.pelvedex.android.mediaexplorer.adapter.FileItem;
import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayActivity;
import com.pelvedex.android.mediaexplorer.mediaplayer.ImagePlayStartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import standin.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExplorerModeActivityTest.ScanThroughShadow.class)
public class ExplorerModeActivityTest {

    /** Robolectric's own shadow only records a one-call scan; this one runs the platform's scan. */
    @Implements(MediaScannerConnection.class)
    public static class ScanThroughShadow {
        /**
         * Replaces the static scanFile by passing the same arguments, callback included, to the
         * real platform method through the reflector below.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            reflector(ScannerReflector.class).scanFile(context, paths, mimeTypes, callback);
        }
    }

    @ForType(MediaScannerConnection.class)
    interface ScannerReflector {
        @Static
        @Direct
        void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback);
    }

    // ExplorerModeActivity and MediaQueryHelper keep the storage root in static fields, read once
    // per sandbox, so every test uses the one folder they saw.
    private static File root;

    /**
     * The test application; its shadow records activities started through it, which the
     * file-opening tests read and consume.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); every helper that reads the list, menus or views needs start() called first.
     */
    private ExplorerModeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs only in the first test of the sandbox, since the activity and helper fix their root
        // on first use; later tests reuse root.
        if (root == null) {
            // Storage must point at a fresh temp folder before MediaQueryHelper is touched, so its
            // secret folder path is computed under it.
            ShadowEnvironment.setExternalStorageDirectory(
                    Files.createTempDirectory("storage").toAbsolutePath());
            // Storage is pointed at the secret folder's parent before rootPath is read, so
            // ExplorerModeActivity, if first initialised by that read, computes its root from the
            // same folder.
            ShadowEnvironment.setExternalStorageDirectory(
                    new File(MediaQueryHelper.secretFolderPath).getParentFile().toPath());
            // rootPath is a private static field, so it is read by reflection with a null
            // receiver.
            Field rootPath = ExplorerModeActivity.class.getDeclaredField("rootPath");
            rootPath.setAccessible(true);
            root = new File((String) rootPath.get(null));
        }
        // Set again in each test, because Robolectric resets shadow state between tests while root
        // survives in the static field.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Empties root but keeps the folder, whose path the static fields hold; mkdirs first makes
        // listFiles return an array rather than null.
        root.mkdirs();
        for (File f : root.listFiles()) {
            delete(f);
        }
        // Registers MediaStoreStandIn under the media authority for this test, so the resolver's
        // media calls reach this provider instance.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /**
     * Deletes a tree depth first. listFiles is null for plain files, which ends the recursion.
     * Children go before their parent because File.delete fails on a non-empty directory. Failures
     * are ignored.
     */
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
     * Writes the text as UTF-8, creating missing parent folders, and returns the same File so
     * callers can keep it.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible before it
     * is stored.
     */
    private void start() {
        activity = Robolectric.buildActivity(ExplorerModeActivity.class).setup().get();
    }

    /**
     * Returns file names in adapter order, the order the list shows; every item must be a
     * FileItem.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FileItem) adapter.getItem(i)).getFile().getName());
        }
        return names;
    }

    /**
     * Returns the text of left_text, which the tests compare with absolute paths to learn the
     * current folder.
     */
    private String shownPath() {
        return ((TextView) activity.findViewById(R.id.left_text)).getText().toString();
    }

    /**
     * Clicks the row with that name; a name not listed gives index -1. Queued main-thread messages
     * run before returning.
     */
    private void click(String name) {
        shadowOf(activity.getListView()).performItemClick(names().indexOf(name));
        idle();
    }

    /**
     * Runs every message queued on the main looper, so posted UI work finishes before the caller
     * continues.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work (scans, file tasks) while running the main thread's messages. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds; the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    /**
     * Builds the context menu the activity would show for that row, with position and id both set
     * to its index, then selects itemId. findItem returns null if the activity did not add that
     * id.
     */
    private void contextMenu(String name, int itemId) {
        int position = names().indexOf(name);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(),
                new AdapterView.AdapterContextMenuInfo(activity.getListView(), position, position));
        activity.onContextItemSelected(menu.findItem(itemId));
        idle();
    }

    /**
     * Creating and then preparing the menu brings item states in line with the activity, such as
     * paste after a copy. The item must be enabled before it is selected.
     */
    private void optionsMenu(int itemId) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        assertTrue(item.isEnabled());
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Answers the InputDialogActivity the screen opened last. */
    private void answerInput(String value) {
        // Consumes the pending for-result intent, so each call pairs with exactly one dialog
        // request made before it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InputDialogActivity.class.getName(), request.getComponent().getClassName());
        // Delivers RESULT_OK with the typed value under the InputValue extra.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("InputValue", value));
        idle();
    }

    /**
     * Clicks the positive button of the newest alert dialog and runs the work it posts.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the text of the most recent toast, or null if none was shown.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void folderListsSubfolderFirstThenFilesByName() throws Exception {
        // Files are written out of name order and a folder is added, so the expected listing shows
        // folders first, then files by name: sub, a.mp3, b.txt.
        write(new File(root, "b.txt"), "b");
        write(new File(root, "a.mp3"), "a");
        write(new File(root, "sub/c.txt"), "c");
        start();

        assertEquals(List.of("sub", "a.mp3", "b.txt"), names());
        click("sub");
        assertEquals(new File(root, "sub").getAbsolutePath(), shownPath());
        assertEquals(List.of("c.txt"), names());
        // The up button leads from sub back to root, shown as root's absolute path.
        activity.findViewById(R.id.up).performClick();
        assertEquals(root.getAbsolutePath(), shownPath());
    }

    @Test
    public void openingAnMp3PlaysItAndATxtGoesToAViewer() throws Exception {
        File mp3 = write(new File(root, "a.mp3"), "a");
        write(new File(root, "b.txt"), "b");
        start();

        click("a.mp3");
        // Opening can finish off the main thread, so the test polls until the application records
        // a started activity.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the absolute path under the intent file path extra, and MediaType 0.
        assertEquals(mp3.getAbsolutePath(), play.getStringExtra("intent file path"));
        assertEquals(0, play.getIntExtra("MediaType", -1));

        // A txt file goes to a generic ACTION_VIEW intent typed text/plain instead of the player.
        click("b.txt");
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void aFileGoneBeforeItsTapIsNotOpened() throws Exception {
        File txt = write(new File(root, "b.txt"), "b");
        start();
        // The file is removed after the list was built, so its row remains while its file is gone.
        txt.delete();
        click("b.txt");
        // The expected outcome is the no_such_app toast and no started activity.
        waitUntil(() -> app.getString(R.string.no_such_app).equals(toast()));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anImageOpenedAfterASongShowsThatImage() throws Exception {
        write(new File(root, "a.mp3"), "a");
        // A real 4x4 PNG is written so the viewer has an image it can decode.
        File png = new File(root, "red.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        click("a.mp3");
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Consumes the player's intent so the next poll sees only the viewer's.
        shadowOf(app).getNextStartedActivity();
        // and the image tab was left inside another folder
        ContentValues plum = new ContentValues();
        // This row, in bucket 7 under Camera, has no file on disk. With the bucket_id condition
        // set to 7 it is the only row those conditions match, yet the viewer must show red, the
        // file that was opened.
        plum.put(MediaStore.Images.Media.DATA, root + "/Camera/plum.png");
        plum.put(MediaStore.Images.Media.BUCKET_ID, "7");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, plum);
        MediaQueryHelper.getInstance().getConditions(2).put("bucket_id", "7");

        click("red.png");
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Builds the viewer from the captured intent to see which image it shows by its title.
        Activity viewer = Robolectric.buildActivity(ImagePlayStartActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("red", String.valueOf(viewer.getTitle()));
    }

    @Test
    public void newFolderIsCreatedAndAnExistingNameIsRefused() throws Exception {
        start();

        // The new folder is made through the options menu and the input dialog; it must exist on
        // disk and be listed.
        optionsMenu(R.id.menu_new_directory);
        answerInput("photos");
        assertTrue(new File(root, "photos").isDirectory());
        List<String> listed = names();
        assertTrue(listed.contains("photos"));

        optionsMenu(R.id.menu_new_directory);
        // Entering the same name again shows the file_exists message formatted with that name and
        // leaves the list unchanged.
        answerInput("photos");
        assertEquals(app.getString(R.string.file_exists_confirm_message_format, "photos"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(listed, names());
    }

    @Test
    public void renameAndDeleteActOnDisk() throws Exception {
        write(new File(root, "old.txt"), "x");
        write(new File(root, "gone/inner.txt"), "y");
        start();

        // The rename takes its new name from the input dialog; the list then reads gone, new.txt,
        // with the folder first.
        contextMenu("old.txt", R.id.menuitem_rename);
        answerInput("new.txt");
        assertFalse(new File(root, "old.txt").exists());
        assertTrue(new File(root, "new.txt").isFile());
        assertEquals(List.of("gone", "new.txt"), names());

        // Deleting a non-empty folder needs confirmation and finishes off the main thread, so the
        // test polls for both the disk and the list.
        contextMenu("gone", R.id.menuitem_delete);
        confirm();
        waitUntil(() -> !new File(root, "gone").exists() && names().equals(List.of("new.txt")));
        assertEquals(app.getString(R.string.explorer_delete_success), toast());
    }

    @Test
    public void copyThenPasteMakesASecondCopy() throws Exception {
        write(new File(root, "song.txt"), "la la");
        new File(root, "backup").mkdirs();
        // Registers root's filesystem as 1000 blocks with 500 free and 500 available, so StatFs
        // queries on that path report space.
        ShadowStatFs.registerStats(root, 1000, 500, 500);
        start();

        // Copy only marks the file. Paste is done inside backup, whose listing must then show the
        // copy.
        contextMenu("song.txt", R.id.menuitem_copy);
        click("backup");
        optionsMenu(R.id.menu_paste);
        File copy = new File(root, "backup/song.txt");
        waitUntil(() -> copy.isFile() && names().equals(List.of("song.txt")));
        assertEquals("la la", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // The copy leaves the source file in place.
        assertTrue(new File(root, "song.txt").isFile());
    }

    @Test
    public void secretFolderAsksForAPasswordAndOpensOnlyWithTheRightOne() throws Exception {
        // root was derived as the secret folder's parent, so the secret folder appears as a row at
        // root.
        File secret = new File(MediaQueryHelper.secretFolderPath);
        write(new File(secret, "hidden.txt"), "h");
        start();

        // First entry: set a password (two fields, 4 to 8 letters or digits).
        click(secret.getName());
        // The first entry shows a dialog with two password fields; the test keeps editing this
        // same dialog after each refused attempt.
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) set.findViewById(R.id.password1)).setText("abc");
        ((EditText) set.findViewById(R.id.password2)).setText("abc");
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three letters fail the length rule, which is reported instead of a mismatch.
        assertEquals(app.getString(R.string.dialog_error_password_length), toast());
        ((EditText) set.findViewById(R.id.password1)).setText("abcd12");
        ((EditText) set.findViewById(R.id.password2)).setText("abcd13");
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Six characters pass the length rule but differ, so the mismatch message shows and the
        // folder stays closed.
        assertEquals(app.getString(R.string.dialog_error_password_not_match), toast());
        assertEquals(root.getAbsolutePath(), shownPath());
        ((EditText) set.findViewById(R.id.password2)).setText("abcd12");
        // Matching fields set the password and open the folder, which lists hidden.txt.
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(secret.getAbsolutePath(), shownPath());
        assertEquals(List.of("hidden.txt"), names());

        // Later entries ask for it; a wrong one is refused.
        activity.findViewById(R.id.up).performClick();
        // Once a password is set, entry asks for it in a single field.
        click(secret.getName());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = ask.findViewById(R.id.password);
        password.setText("abcd99");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.dialog_error_password_not_match), toast());
        assertEquals(root.getAbsolutePath(), shownPath());
        password.setText("abcd12");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(secret.getAbsolutePath(), shownPath());
    }

    @Test
    public void restoreFromTheSecretFolderMovesBackAndClosesItsWaitDialog() throws Exception {
        File secret = new File(MediaQueryHelper.secretFolderPath);
        write(new File(secret, "Music/x.txt"), "x");
        start();

        // The restore item on the secret folder moves its contents back under root, keeping the
        // relative path Music/x.txt.
        contextMenu(secret.getName(), R.id.menuitem_restore_secret_folder);
        File back = new File(root, "Music/x.txt");
        // The wait dialog 256 used to stay up for a scanner broadcast that never comes. (Robolectric's
        // removeDialog forgets the dialog without dismissing it.)
        waitUntil(() -> back.isFile() && shadowOf(activity).getDialogById(256) == null);
        // The source file is gone and the Music folder is listed at root.
        assertFalse(new File(secret, "Music/x.txt").exists());
        assertTrue(names().contains("Music"));
    }
}
