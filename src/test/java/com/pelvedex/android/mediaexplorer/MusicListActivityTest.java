/*
 * Robolectric tests of MusicListActivity, with InputDialogActivity and SortPlaylistActivity,
 * acting on three songs that setUp inserts into the MediaStoreStandIn provider: browsing by title,
 * artist and album, search, playlist create, rename, delete and remove, file deletion, and drag
 * reordering. The helpers play the user's part: click and showType drive the list and its type
 * radios, contextItem fills and selects a context menu entry, and answerInput completes the dialog
 * the list started for a result and hands its result back. Each helper idles the main looper
 * afterwards so posted work and list reloads finish before any assertion. Playlist contents are
 * checked through queryPlaylistMembers and the provider, apart from what the list shows.
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MusicListActivityTest {
    private File alphaFile;
    private MusicListActivity list;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted before the activity is built, so the activity sees it
        // available from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The helper is a singleton, so conditions and state left by another test are cleared
        // first.
        MediaQueryHelper.getInstance().clearConditions();
        MediaQueryHelper.getInstance().reset();
        // list rows (0) rather than the grid
        MediaExplorerSetting.putPrefInt(RuntimeEnvironment.getApplication(), "key_audio.disptype", 0);
        // Only alpha.mp3 is created on disk, so its deletion can be checked with File.exists; the
        // other two songs exist only as rows.
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        alphaFile = new File(dir, "alpha.mp3");
        alphaFile.createNewFile();
        addSong(alphaFile.getPath(), "Alpha", "Bob", "Start");
        addSong(dir + "/blue.mp3", "Blue Moon", "Ann", "Night");
        addSong(dir + "/cold.mp3", "Cold Rain", "Ann", "Weather");
        // The activity is built after the songs are inserted, so its first query already holds all
        // three.
        list = Robolectric.buildActivity(MusicListActivity.class,
                new Intent().putExtra("DataType", 0)).setup().get();
        idle();
    }

    /**
     * Inserts one audio row; a DURATION of 180000 ms is shown as 00:03:00 in the list.
     */
    private static void addSong(String path, String title, String artist, String album) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, path);
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.DURATION, 180000);
        v.put(MediaStore.Audio.Media.SIZE, 3000000);
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text each row of the music list shows in the given view. */
    private List<String> rows(int textId) {
        ListView lv = list.getListView();
        ListAdapter adapter = lv.getAdapter();
        List<String> texts = new ArrayList<String>();
        // A missing adapter yields an empty list; passing a null convertView builds a fresh row
        // view for each position.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, lv).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private void click(int position) {
        // The row view is null and the position doubles as the row id, which is enough for the
        // list's item click listener.
        list.getListView().performItemClick(null, position, position);
        idle();
    }

    private void showType(int radioId) {
        list.findViewById(radioId).performClick();
        idle();
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextItem(int position, int itemId) {
        // ContextMenuBuilder is the framework's internal menu class; onCreateContextMenu fills it
        // as a long press would, with AdapterContextMenuInfo carrying the pressed row.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(),
                new AdapterContextMenuInfo(null, position, position));
        MenuItem item = menu.findItem(itemId);
        list.onContextItemSelected(item);
        idle();
    }

    /** Answers the InputDialogActivity the list opened, as a user typing text and pressing OK. */
    private void answerInput(String text) {
        // Takes the activity the list started for a result; checking its class confirms the list
        // opened the input dialog.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(InputDialogActivity.class.getName(), request.getComponent().getClassName());
        InputDialogActivity dialog = Robolectric.buildActivity(InputDialogActivity.class, request)
                .setup().get();
        EditText input = dialog.findViewById(R.id.inputtext);
        input.setText(text);
        // The dialog shows one of two OK buttons, and whichever is visible is the one clicked.
        TextView ok = dialog.findViewById(R.id.okButton).getVisibility() == android.view.View.VISIBLE
                ? dialog.findViewById(R.id.okButton) : dialog.findViewById(R.id.okButton2);
        ok.performClick();
        assertTrue(dialog.isFinishing());
        // receiveResult hands the dialog's result code and intent to the list under the original
        // request, as the system would after the dialog finishes.
        shadowOf(list).receiveResult(request, shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());
        idle();
    }

    private List<String> playlistSongs(long playlistId) {
        Cursor c = MediaQueryHelper.getInstance().queryPlaylistMembers(
                list.getContentResolver(), playlistId);
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            // Column 1 of the members cursor is the title.
            titles.add(c.getString(1));
        }
        c.close();
        return titles;
    }

    private List<String> playlistNames() {
        Cursor c = list.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists.NAME }, null, null, null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void listsByTitleByArtistAndAnArtistsAlbumsThenSongs() {
        // Song rows show their title in videotitle, while artist and album rows use imagetitle.
        assertEquals(Arrays.asList("Alpha", "Blue Moon", "Cold Rain"), rows(R.id.videotitle));

        showType(R.id.type_artist);
        assertEquals(Arrays.asList("Ann", "Bob"), rows(R.id.imagetitle));

        // Row 0 is Ann; her albums list starts with an "All Ann" row, so row 2 is Weather, whose
        // only song is Cold Rain.
        click(0);
        assertEquals(Arrays.asList("All Ann", "Night", "Weather"), rows(R.id.imagetitle));
        click(2);
        assertEquals(Arrays.asList("Cold Rain"), rows(R.id.videotitle));
        assertEquals("Artist > Ann > Weather",
                ((TextView) list.findViewById(R.id.left_text)).getText().toString());

        // back goes up to the albums; "All" gives every song of the artist
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // After back returns to Ann's albums, row 0 is the "All" row, giving both of her songs.
        click(0);
        assertEquals(Arrays.asList("Blue Moon", "Cold Rain"), rows(R.id.videotitle));
    }

    @Test
    public void searchNarrowsTheSongsButNotAPlaylist() {
        // The playlist is made before the search, so it holds all three songs.
        playlistOfAllSongs();
        shadowOf(list).clickMenuItem(R.id.menu_search);
        answerInput("rain");
        assertEquals(Arrays.asList("Cold Rain"), rows(R.id.videotitle));

        showType(R.id.type_playlist);
        click(0);
        // The playlist still shows all three songs, so the stored search text narrows the title
        // list only.
        assertEquals(Arrays.asList("Alpha", "Blue Moon", "Cold Rain"), rows(R.id.videotitle));
    }

    @Test
    public void addArtistToNewPlaylistThenRenameAndDeleteIt() {
        showType(R.id.type_artist);
        contextItem(0, 2); // Ann > Add to playlist > New
        answerInput("Mix");
        assertEquals(Arrays.asList("Mix"), playlistNames());

        showType(R.id.type_playlist);
        // Playlist rows show the playlist name in the pathname view.
        assertEquals(Arrays.asList("Mix"), rows(R.id.pathname));
        click(0);
        // Mix holds Ann's two songs, in title order.
        assertEquals(Arrays.asList("Blue Moon", "Cold Rain"), rows(R.id.videotitle));
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        contextItem(0, R.id.menu_item_playlist_rename);
        answerInput("Road");
        assertEquals(Arrays.asList("Road"), rows(R.id.pathname));

        contextItem(0, R.id.menu_item_playlist_delete);
        // Deleting asks for confirmation first; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(playlistNames().isEmpty());
    }

    @Test
    public void emptyPlaylistNameIsRefused() {
        // On the default title list, context item 2 offers to add the first song to a new
        // playlist.
        contextItem(0, 2);
        // A name of only spaces is expected to be refused like an empty one, with the input_null
        // toast and no playlist made.
        answerInput("  ");
        assertTrue(playlistNames().isEmpty());
        assertEquals(list.getString(R.string.input_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteFileRemovesTheSong() {
        deleteFirstSongAndCheckItIsGone();
    }

    private void deleteFirstSongAndCheckItIsGone() {
        // On the title list this menu id deletes the song's file; the same id deletes a playlist
        // on the playlist list.
        contextItem(0, R.id.menu_item_playlist_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(alphaFile.exists());
        assertEquals(Arrays.asList("Blue Moon", "Cold Rain"), rows(R.id.videotitle));
    }

    @Test
    public void defaultTitleSortChecksTheTitleRadio() {
        RadioGroup types = list.findViewById(R.id.display_type);
        // With no stored sort the title sort is the default, and the title radio is expected to be
        // checked.
        assertEquals(R.id.type_title, types.getCheckedRadioButtonId());
    }

    @Test
    public void deleteWithAnUnlistableStorageRootStillRemovesTheSong() {
        // The storage root is pointed at a directory that does not exist; deleting is still
        // expected to remove the file and its row.
        ShadowEnvironment.setExternalStorageDirectory(new File(alphaFile.getParentFile(), "gone").toPath());
        deleteFirstSongAndCheckItIsGone();
    }

    @Test
    public void songWithoutDurationShowsZeroInTheListAndTheSortScreen() {
        ContentValues v = new ContentValues();
        // Blue Moon's DURATION is set to null, and the activity is rebuilt so the list is queried
        // again.
        v.putNull(MediaStore.Audio.Media.DURATION);
        list.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v,
                MediaStore.Audio.Media.TITLE + "=?", new String[] { "Blue Moon" });
        list = Robolectric.buildActivity(MusicListActivity.class,
                new Intent().putExtra("DataType", 0)).setup().get();
        idle();
        // Rows follow title order, so the middle row is Blue Moon, shown as 00:00:00, between two
        // 00:03:00 rows.
        assertEquals(Arrays.asList("00:03:00", "00:00:00", "00:03:00"), rows(R.id.videotime));

        long id = playlistOfAllSongs();
        // The artist_id extra carries the playlist id and artist_name its title; row 1 is Blue
        // Moon in play order.
        SortPlaylistActivity sort = Robolectric.buildActivity(SortPlaylistActivity.class,
                new Intent().putExtra("artist_id", id).putExtra("artist_name", "Trip")).setup().get();
        ListView lv = sort.findViewById(R.id.sort_listview);
        assertEquals("00:00:00", ((TextView) lv.getAdapter().getView(1, null, lv)
                .findViewById(R.id.sort_time)).getText().toString());
    }

    @Test
    public void removeFromPlaylistDropsOnlyThatSong() {
        // A first playlist, deleted again, leaves the member rows' ids unlike the songs' ids.
        list.getContentResolver().delete(ContentUris.withAppendedId(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistOfAllSongs()), null, null);
        // The second playlist is the only one left, so click(0) opens it; row 1 is Blue Moon, the
        // song to be removed.
        long id = playlistOfAllSongs();
        showType(R.id.type_playlist);
        click(0);
        contextItem(1, R.id.menu_item_playlist_remove);
        // The member rows and the shown list are expected to lose Blue Moon only.
        assertEquals(Arrays.asList("Alpha", "Cold Rain"), playlistSongs(id));
        assertEquals(Arrays.asList("Alpha", "Cold Rain"), rows(R.id.videotitle));
    }

    /**
     * Creates a playlist named "Trip" holding every song, with play orders 0, 1, 2 in title order:
     * Alpha, Blue Moon, Cold Rain.
     */
    private long playlistOfAllSongs() {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, "Trip");
        Uri uri = list.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        long id = ContentUris.parseId(uri);
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        Cursor songs = list.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, null, null, MediaStore.Audio.Media.TITLE);
        int order = 0;
        while (songs.moveToNext()) {
            ContentValues m = new ContentValues();
            m.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.getLong(0));
            m.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
            list.getContentResolver().insert(members, m);
        }
        songs.close();
        return id;
    }

    /** Drags the first row by its handle at the right edge onto the third row. */
    private SortPlaylistActivity dragFirstToThird(long playlistId) {
        // visible() attaches the window so the list lays out its rows, which getChildAt and
        // getHeight below need.
        SortPlaylistActivity sort = Robolectric.buildActivity(SortPlaylistActivity.class,
                new Intent().putExtra("artist_id", playlistId).putExtra("artist_name", "Trip"))
                .setup().visible().get();
        idle();
        SortableListView lv = sort.findViewById(R.id.sort_listview);
        // Five pixels in from the right edge, where the drag handle of each row is.
        int x = sort.getResources().getDisplayMetrics().widthPixels - 5;
        int rowHeight = lv.getChildAt(0).getHeight();
        long t = SystemClock.uptimeMillis();
        // The press starts halfway down row 0; with a row height of 100 it lands at y 50, and the
        // move and release go to y 250, halfway down row 2.
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, rowHeight / 2, 0));
        int y = rowHeight * 2 + rowHeight / 2;
        lv.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        return sort;
    }

    @Test
    public void reorderSavedChangesPlayOrderAndCancelKeepsIt() {
        long id = playlistOfAllSongs();
        assertEquals(Arrays.asList("Alpha", "Blue Moon", "Cold Rain"), playlistSongs(id));

        SortPlaylistActivity sort = dragFirstToThird(id);
        // Cancel is expected to close the screen without writing the new order.
        sort.findViewById(R.id.sort_cancel).performClick();
        assertTrue(sort.isFinishing());
        assertEquals(Arrays.asList("Alpha", "Blue Moon", "Cold Rain"), playlistSongs(id));

        sort = dragFirstToThird(id);
        // OK writes the new order, so Alpha moves to the end after Blue Moon and Cold Rain.
        sort.findViewById(R.id.sort_ok).performClick();
        assertTrue(sort.isFinishing());
        assertEquals(Arrays.asList("Blue Moon", "Cold Rain", "Alpha"), playlistSongs(id));
    }
}
