/*
 * Tests MediaQueryHelper's list queries against the MediaStoreStandIn provider registered for the
 * "media" authority, with rows inserted through the ContentResolver. MediaQueryHelper is a
 * singleton whose conditions, search strings, sort order, media type and show-secret flag persist
 * between calls, so setUp resets it before each test. Each test fills conditions the way a screen
 * would, runs a query and compares one column through column(), which drains and closes the
 * cursor. Condition slot 0 is used with audio columns and slot 2 with image columns.
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.MediaStoreStandIn;

/** The list queries of MediaQueryHelper on the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaQueryHelperTest {
	private Context context;
	private ContentResolver resolver;
	private MediaQueryHelper helper;

	@Before
	public void setUp() {
		// Registering the provider routes every resolver call on the media authority in this test
		// to MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		helper = MediaQueryHelper.getInstance();
		// Both reset and clearConditions are called because the singleton keeps state from earlier
		// tests.
		helper.reset();
		helper.clearConditions();
	}

	/**
	 * Inserts one audio row and returns the id parsed from the returned uri; album and artist ids
	 * are left to the provider, so tests read them back afterwards.
	 */
	private long song(String path, String title, String artist, String album) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, path);
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.DURATION, 1000);
		v.put(MediaStore.Audio.Media.SIZE, 2048);
		return ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
	}

	/**
	 * Reads ALBUM_ID from the song's own row, since song() never sets it.
	 */
	private long albumOf(long songId) {
		Cursor c = resolver.query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				songId), new String[] { MediaStore.Audio.Media.ALBUM_ID }, null, null, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * Reads the named column from each remaining row and closes the cursor, so the cursor cannot
	 * be reused afterwards.
	 */
	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<String>();
		int index = c.getColumnIndexOrThrow(name);
		while (c.moveToNext()) {
			values.add(c.getString(index));
		}
		c.close();
		return values;
	}

	/** The list the music screen shows (and PlaybackService plays) for its stored state. */
	private Cursor songList() {
		// Passes the helper's own stored sort order, audio conditions and search strings, so the
		// result shows exactly the state the test has put into the helper.
		return helper.queryFiltered(context, 0, helper.sortOrder, helper.audioConditions,
				helper.audioSearchStrings);
	}

	@Test
	public void songsOfOneAlbumComeInTheStoredSortOrder() {
		long first = song("/sdcard/Music/a/1.mp3", "Charlie", "Band", "First");
		song("/sdcard/Music/a/2.mp3", "alpha", "Band", "First");
		song("/sdcard/Music/a/3.mp3", "Bravo", "Band", "First");
		song("/sdcard/Music/b/1.mp3", "Delta", "Band", "Second");

		// The album condition keeps only the three songs of "First", leaving out Delta.
		helper.getConditions(0).put(MediaStore.Audio.Media.ALBUM_ID, String.valueOf(albumOf(first)));
		helper.setSortOrder(MediaExplorerUtils.getSortOrder(R.id.menu_item_sort_name_down, 0));

		// Descending by name gives Charlie, Bravo, alpha: the lower-case alpha comes last, so the
		// order ignores case.
		assertEquals(Arrays.asList("Charlie", "Bravo", "alpha"),
				column(songList(), MediaStore.Audio.Media.TITLE));
	}

	@Test
	public void allRowOfAnArtistGivesEverySongOfThatArtist() {
		long first = song("/sdcard/Music/a/1.mp3", "Alpha", "Band", "First");
		song("/sdcard/Music/b/1.mp3", "Bravo", "Band", "Second");
		song("/sdcard/Music/c/1.mp3", "Charlie", "Other", "Third");
		Cursor c = resolver.query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				first), new String[] { MediaStore.Audio.Media.ARTIST_ID }, null, null, null);
		c.moveToFirst();
		String artistId = c.getString(0);
		c.close();

		// MusicListActivity stores album id 0 for the "All" row of an artist's albums.
		helper.audioConditions.put(MediaStore.Audio.Media.ARTIST_ID, artistId);
		// Album id 0 together with the artist condition yields both of Band's albums, Alpha and
		// Bravo, and leaves out Charlie by Other.
		helper.audioConditions.put(MediaStore.Audio.Media.ALBUM_ID, "0");

		assertEquals(Arrays.asList("Alpha", "Bravo"), column(songList(), MediaStore.Audio.Media.TITLE));
	}

	@Test
	public void searchStringNarrowsTheTitlesOfTheShownList() {
		long first = song("/sdcard/Music/a/1.mp3", "Bravo", "Band", "First");
		song("/sdcard/Music/a/2.mp3", "Charlie", "Band", "First");
		song("/sdcard/Music/a/3.mp3", "Brass 100%", "Band", "First");
		song("/sdcard/Music/b/1.mp3", "Ultra", "Band", "Second");
		helper.getConditions(0).put(MediaStore.Audio.Media.ALBUM_ID, String.valueOf(albumOf(first)));
		// setMediaType(0) makes the audio slot the one the search dialog suggests from.
		helper.setMediaType(0);

		// The search dialog suggests from the shown list, narrowed by the typed text.
		Intent intent = new Intent(context, InputDialogActivity.class)
				.putExtra("LabelText", "Search").putExtra("SearchType", 0);
		// SearchType 0 asks the dialog for audio suggestions.
		InputDialogActivity dialog = Robolectric.buildActivity(InputDialogActivity.class, intent)
				.setup().get();
		CursorAdapter suggestions = (CursorAdapter) ((AutoCompleteTextView) dialog
				.findViewById(R.id.inputtext)).getAdapter();
		// Three suggestions are the three songs of album "First"; Ultra is left out by the album
		// condition.
		assertEquals(3, suggestions.getCount());
		// "ra" matches Bravo and Brass 100% but not Charlie, and Brass comes before Bravo because
		// "s" sorts before "v".
		assertEquals(Arrays.asList("Brass 100%", "Bravo"), column(
				suggestions.runQueryOnBackgroundThread("ra"), MediaStore.Audio.Media.TITLE));

		// The confirmed search string narrows the list itself.
		helper.audioSearchStrings.put(0, "0%");
		// Of the three songs of "First", only "Brass 100%" contains "0%".
		assertEquals(Arrays.asList("Brass 100%"), column(songList(), MediaStore.Audio.Media.TITLE));
	}

	@Test
	public void secretFolderSongIsHiddenUntilShowSecret() {
		song("/sdcard/Music/open.mp3", "Open", "Band", "First");
		// The path lies under MediaQueryHelper.secretFolderPath, which the default query leaves
		// out until setShowSecret(true).
		song(MediaQueryHelper.secretFolderPath + "/Music/hidden.mp3", "Hidden", "Band", "First");

		assertEquals(Arrays.asList("Open"), column(songList(), MediaStore.Audio.Media.TITLE));

		helper.setShowSecret(true);
		assertEquals(Arrays.asList("Hidden", "Open"), column(songList(), MediaStore.Audio.Media.TITLE));
	}

	@Test
	public void playlistMembersComeInPlayOrder() {
		long a = song("/sdcard/Music/a.mp3", "Alpha", "Band", "First");
		long b = song("/sdcard/Music/b.mp3", "Bravo", "Band", "First");
		long c = song("/sdcard/Music/c.mp3", "Charlie", "Band", "First");
		ContentValues p = new ContentValues();
		p.put(MediaStore.Audio.Playlists.NAME, "Mix");
		long playlist = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, p));
		Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist);
		// Pairs of song id and play order: c is 0, b is 1, a is 2; they are inserted out of order,
		// so the result must follow PLAY_ORDER and not insertion.
		long[][] order = { { c, 0 }, { a, 2 }, { b, 1 } };
		for (long[] member : order) {
			ContentValues m = new ContentValues();
			m.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, member[0]);
			m.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, member[1]);
			resolver.insert(members, m);
		}

		// Column 0 of the members cursor holds the audio id and column 1 the title.
		Cursor cursor = helper.queryPlaylistMembers(resolver, playlist);
		List<String> ids = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
			titles.add(cursor.getString(1));
		}
		cursor.close();
		assertEquals(Arrays.asList(String.valueOf(c), String.valueOf(b), String.valueOf(a)), ids);
		assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles);

		// Opening the playlist in the music list (with its title sort) shows and plays that order.
		helper.audioConditions.put(MediaStore.Audio.Playlists._ID, String.valueOf(playlist));
		// Although an ascending title sort is stored, the expected rows keep play order Charlie,
		// Bravo, Alpha, so the playlist condition overrides the sort.
		helper.setSortOrder(MediaExplorerUtils.getSortOrder(R.id.menu_item_sort_name_up, 0));
		assertEquals(titles, column(songList(), MediaStore.Audio.Media.TITLE));
	}

	@Test
	public void imageDateGroupKeySelectsThatDaysImages() {
		// A day is 86,400,000 ms; noon is 1,600,000,000,000 cut down to a whole UTC day
		// (1,599,955,200,000) plus twelve hours, which gives 1,599,998,400,000.
		long day = 24L * 3600 * 1000;
		long noon = 1_600_000_000_000L / day * day + day / 2;
		image("/sdcard/DCIM/a.jpg", "A", noon);
		image("/sdcard/DCIM/b.jpg", "B", noon + 3 * day);
		// One minute past B keeps C on B's day, so B and C form one date group.
		image("/sdcard/DCIM/c.jpg", "C", noon + 3 * day + 60000);

		ContentValues undated = new ContentValues();
		undated.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/d.jpg");
		// An image inserted with no DATE_TAKEN and no title.
		resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, undated);

		// queryImageDates returns one row per date group, keyed in the _ID column; three groups
		// are expected: B and C's day, A's day, and the undated image.
		List<String> keys = column(helper.queryImageDates(context, "datetaken desc"),
				MediaStore.Images.Media._ID);
		assertEquals(3, keys.size());

		// Under "datetaken desc" the first key is the newest day, the one B and C share.
		helper.getConditions(2).put(MediaStore.Images.Media.DATE_TAKEN, keys.get(0));
		assertEquals(Arrays.asList("B", "C"), column(helper.queryFiltered(context, 2, "title asc",
				helper.getConditions(2), helper.getSearchStrings(2)), MediaStore.Images.Media.TITLE));
		// The "no date" group ("") opens the undated image.
		helper.getConditions(2).put(MediaStore.Images.Media.DATE_TAKEN, "");
		// The undated image is expected to read back the title "d" even though none was inserted.
		assertEquals(Arrays.asList("d"), column(helper.queryFiltered(context, 2, null,
				helper.getConditions(2), helper.getSearchStrings(2)), MediaStore.Images.Media.TITLE));
	}

	/**
	 * Inserts an image row with the given path, title and DATE_TAKEN in milliseconds.
	 */
	private void image(String path, String title, long taken) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, path);
		v.put(MediaStore.Images.Media.TITLE, title);
		v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Test
	public void findRowIndexMatchesPathOrContentUri() {
		song("/sdcard/Music/a.mp3", "Alpha", "Band", "First");
		long b = song("/sdcard/Music/b.mp3", "Bravo", "Band", "First");
		// For b's path in type 0 the cursor holds both songs of the folder, with b at row 1.
		Cursor folder = helper.queryByDisplayName(resolver, 0, "/sdcard/Music/b.mp3");

		assertEquals(1, helper.findRowIndex(folder, "/sdcard/Music/b.mp3"));
		// A content uri built from b's id finds the same row as its file path.
		assertEquals(1, helper.findRowIndex(folder,
				ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, b).toString()));
		assertEquals(-1, helper.findRowIndex(folder, "/sdcard/Music/none.mp3"));
		// A null cursor gives -1 instead of throwing.
		assertEquals(-1, helper.findRowIndex(null, "/sdcard/Music/b.mp3"));
		folder.close();
	}
}
