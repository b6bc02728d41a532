package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelvedex.android.mediaexplorer.Util.LongMatrixCursor;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The one store of what the lists show (media type, sort order, drill-down conditions, search
 * strings, show-secret flag) and the MediaStore queries built from it. The list screens write
 * it, InputDialogActivity suggests from it and PlaybackService / VideoPlayActivity play from it.
 * Types: 0 songs, 1 videos, 2 images, 3 artists, 4 albums, 5 playlists, 6 image dates,
 * 12 image folders, 13 video folders, 14 video dates.
 */
public class MediaQueryHelper {
	private static MediaQueryHelper instance;

	/** Files moved here by the hide tasks; their rows are left out of the lists unless shown. */
	public static String secretFolderPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/SecretFolder";

	/**
	 * Always two decimals, with the unit as literal text: 1.5 formats as "1.50MB", 1024 as
	 * "1024.00KB".
	 */
	public static final NumberFormat gbFormat = new DecimalFormat("0.00'GB'");
	public static final NumberFormat mbFormat = new DecimalFormat("0.00'MB'");
	public static final NumberFormat kbFormat = new DecimalFormat("0.00'KB'");
	public static final NumberFormat byteFormat = new DecimalFormat("0.00'B'");

	/** Drill-down conditions and search strings of the music lists (types 0, 3, 4, 5). */
	public HashMap<String, String> audioConditions = new HashMap<String, String>();
	public HashMap<Integer, String> audioSearchStrings = new HashMap<Integer, String>();
	/** Sort order of the list last handed to a player or the search dialog. */
	public String sortOrder;

	private final HashMap<String, String> videoConditions = new HashMap<String, String>();
	private final HashMap<Integer, String> videoSearchStrings = new HashMap<Integer, String>();
	private final HashMap<String, String> imageConditions = new HashMap<String, String>();
	private final HashMap<Integer, String> imageSearchStrings = new HashMap<Integer, String>();

	/**
	 * Holds one of the types in the class comment; it starts at 0, songs.
	 */
	private int mediaType = 0;
	private boolean showSecret = false;
	/**
	 * Set by getSelection and bound by query. The two belong together, so a selection must reach
	 * query before getSelection is called again.
	 */
	private String[] selectionArgs;
	/**
	 * Keyed by loader type, then by path, so the same file can hold a different thumbnail for each
	 * type.
	 */
	private final HashMap<Integer, HashMap<String, Drawable>> drawableCache = new HashMap<Integer, HashMap<String, Drawable>>();

	private static final String[] AUDIO_PROJECTION = new String[] {
			MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE,
			MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE_KEY,
			MediaStore.Audio.Media.DATE_ADDED };
	private static final String[] VIDEO_PROJECTION = new String[] {
			MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
			MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.MIME_TYPE,
			MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.BUCKET_ID,
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BOOKMARK };
	/** Fixed order 0 _id, 1 _data, 2 title, 3 orientation, 4 date_added, 5 mime_type (ImageQueryLoader). */
	private static final String[] IMAGE_PROJECTION = new String[] {
			MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.TITLE, MediaStore.Images.Media.ORIENTATION,
			MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN,
			MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
	private static final String[] ARTIST_PROJECTION = new String[] {
			MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
			MediaStore.Audio.Artists.ARTIST_KEY, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
			MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
	private static final String[] ALBUM_PROJECTION = new String[] {
			MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ALBUM_KEY, MediaStore.Audio.Albums.ARTIST,
			MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.FIRST_YEAR,
			MediaStore.Audio.Albums.LAST_YEAR };
	private static final String[] ARTIST_ALBUM_PROJECTION = new String[] {
			MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ALBUM_KEY, MediaStore.Audio.Albums.ARTIST,
			MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST, MediaStore.Audio.Albums.FIRST_YEAR,
			MediaStore.Audio.Albums.LAST_YEAR };
	private static final String[] PLAYLIST_PROJECTION = new String[] {
			MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,
			MediaStore.MediaColumns.TITLE, MediaStore.Audio.Playlists.DATE_ADDED };
	/** Songs of a playlist: _id is the member row, audio_id the song. */
	private static final String[] MEMBER_PROJECTION = new String[] {
			MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.AUDIO_ID,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.DATE_ADDED,
			MediaStore.Audio.Playlists.Members.PLAY_ORDER };

	/** A MediaStore query: where it goes, its selection and the values bound to it. */
	private static class Spec {
		Uri uri;
		String[] projection;
		StringBuilder selection = new StringBuilder();
		List<String> args = new ArrayList<String>();

		/**
		 * A clause with one '?' comes with its value, a clause without one with null. Values are
		 * bound in the order the clauses are added.
		 */
		void and(String clause, String value) {
			if (selection.length() > 0) {
				selection.append(" AND ");
			}
			selection.append(clause);
			if (value != null) {
				args.add(value);
			}
		}

		String selection() {
			// Null rather than "", so the provider gets no WHERE clause.
			return selection.length() > 0 ? selection.toString() : null;
		}

		String[] args() {
			return args.isEmpty() ? null : args.toArray(new String[args.size()]);
		}
	}

	private MediaQueryHelper() {
	}

	public static synchronized MediaQueryHelper getInstance() {
		if (instance == null) {
			instance = new MediaQueryHelper();
		}
		return instance;
	}

	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	// ---- shared state ----

	/** Back to the start: songs, provider sort, secret rows hidden. */
	public void reset() {
		// Conditions, search strings and thumbnails stay; clearConditions and clearCaches empty
		// them.
		mediaType = 0;
		sortOrder = null;
		showSecret = false;
		selectionArgs = null;
	}

	public void clearCaches() {
		clearThumbnailCache();
	}

	/** Empties every list's conditions and search strings (the maps stay the ones the lists hold). */
	public void clearConditions() {
		audioConditions.clear();
		audioSearchStrings.clear();
		videoConditions.clear();
		videoSearchStrings.clear();
		imageConditions.clear();
		imageSearchStrings.clear();
	}

	public synchronized void clearThumbnailCache() {
		drawableCache.clear();
	}

	public void setShowSecret(boolean show) {
		showSecret = show;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int type) {
		mediaType = type;
	}

	public void setSortOrder(String sort) {
		sortOrder = sort;
	}

	/** The drill-down conditions of the list family the type belongs to. */
	public HashMap<String, String> getConditions(int type) {
		// Any other type, unknown ones included, gets the music maps.
		switch (type) {
		case 1:
		case 13:
		case 14:
			return videoConditions;
		case 2:
		case 6:
		case 12:
			return imageConditions;
		default:
			return audioConditions;
		}
	}

	/** The search strings (keyed by data type) of the list family the type belongs to. */
	public HashMap<Integer, String> getSearchStrings(int type) {
		switch (type) {
		case 1:
		case 13:
		case 14:
			return videoSearchStrings;
		case 2:
		case 6:
		case 12:
			return imageSearchStrings;
		default:
			return audioSearchStrings;
		}
	}

	// ---- URIs and columns ----

	public Uri getContentUri(int type) {
		// The group types 6, 12, 13 and 14 have no URI here, so queries built for them return null
		// cursors.
		switch (type) {
		case 0:
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		case 1:
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		case 2:
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		case 3:
			return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		case 4:
			return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		case 5:
			return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		default:
			return null;
		}
	}

	public String[] getProjection(int type) {
		// These are copies, so a caller may change the array without changing the constants.
		// Unknown types get the song columns.
		switch (type) {
		case 1:
			return getVideoProjection();
		case 2:
			return getImageProjection();
		case 3:
			return ARTIST_PROJECTION.clone();
		case 4:
			return ALBUM_PROJECTION.clone();
		case 5:
			return PLAYLIST_PROJECTION.clone();
		default:
			return getAudioProjection();
		}
	}

	public String[] getAudioProjection() {
		return AUDIO_PROJECTION.clone();
	}

	public String[] getVideoProjection() {
		return VIDEO_PROJECTION.clone();
	}

	public String[] getImageProjection() {
		return IMAGE_PROJECTION.clone();
	}

	/** The taken date as the "yyyy/MM/dd" key the date lists group by and filter on ("" for none). */
	public String getDateTakenColumn() {
		// datetaken is in milliseconds, hence the division by 1000. A NULL date gives ''. Example:
		// 86400000 gives 86400 s, which is "1970/01/02" where local time is UTC.
		return "ifnull(strftime('%Y/%m/%d', " + MediaStore.Images.ImageColumns.DATE_TAKEN
				+ " / 1000, 'unixepoch', 'localtime'), '')";
	}

	/**
	 * The selection of the list the current media type shows (its conditions and the secret
	 * rule); {@link #query} binds the values that go with it.
	 */
	public String getSelection() {
		// Searches are left out here (null) because query adds them. This call also stores the
		// values bound to the returned selection.
		Spec spec = buildSpec(mediaType, getConditions(mediaType), null);
		selectionArgs = spec.args();
		return spec.selection();
	}

	// ---- queries ----

	/**
	 * The rows of a type under the given selection (from {@link #getSelection}), narrowed by the
	 * type's search string, in the stored sort order.
	 */
	public Cursor query(Context context, int type, String selection, String[] projection,
			HashMap<Integer, String> searchStrings) {
		Spec query = new Spec();
		// Only the URI is taken (the members table when a playlist is chosen). The selection is
		// the caller's, and the sort is the stored one, not play order.
		query.uri = buildSpec(type, getConditions(type), null).uri;
		if (!TextUtils.isEmpty(selection)) {
			// Parenthesised so that an OR inside the caller's selection cannot swallow the search
			// clause added after it.
			query.and("(" + selection + ")", null);
			if (selectionArgs != null) {
				// Bound before the search value, since the clauses are in that order.
				query.args.addAll(Arrays.asList(selectionArgs));
			}
		}
		addSearch(query, type, searchStrings);
		return resolve(context.getContentResolver(), query.uri, projection, query, sortOrder);
	}

	/** The list the current media type shows, with its conditions, search and sort. */
	public Cursor queryDefault(Context context) {
		return queryFiltered(context, mediaType, sortOrder, getConditions(mediaType),
				getSearchStrings(mediaType));
	}

	/**
	 * The rows of a type under the drill-down conditions and the type's search string, in the
	 * given sort (a playlist's songs in play order).
	 */
	public Cursor queryFiltered(Context context, int type, String sort,
			HashMap<String, String> conditions, HashMap<Integer, String> searchStrings) {
		Spec spec = buildSpec(type, conditions, searchStrings);
		// A playlist plays and shows in its own order (its sort menu is off; SortPlaylistActivity
		// edits that order).
		if (spec.uri != null && spec.uri.getPathSegments().contains("members")) {
			// Playlist member URIs end in "members"; no other URI built here has that segment.
			sort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
		}
		return resolve(context.getContentResolver(), spec.uri, spec.projection, spec, sort);
	}

	/** The row of a file, by its path. */
	public Cursor queryByPath(ContentResolver resolver, int type, String path) {
		Spec spec = new Spec();
		spec.and(MediaStore.MediaColumns.DATA + "=?", path);
		return resolve(resolver, getContentUri(type), getProjection(type), spec, null);
	}

	/** The files of the folder the path (or content URI) lies in, by display name. */
	public Cursor queryByDisplayName(ContentResolver resolver, int type, String path) {
		Spec spec = new Spec();
		String filePath = path;
		// The URI is turned into a file path only when it yields exactly one row. Otherwise no
		// folder rule is added, and every file of the type is returned.
		if (filePath != null && filePath.startsWith("content://")) {
			filePath = null;
			Cursor c = resolver.query(Uri.parse(path),
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c != null) {
				if (c.getCount() == 1 && c.moveToFirst()) {
					filePath = c.getString(0);
				}
				c.close();
			}
		} else if (filePath != null && filePath.startsWith("file://")) {
			filePath = Uri.parse(filePath).getPath();
		}
		if (filePath != null) {
			String dir = escapeLike(new File(filePath).getParent());
			// Direct children only: for dir /sdcard/DCIM, /sdcard/DCIM/a.jpg passes and
			// /sdcard/DCIM/x/b.jpg fails the NOT LIKE. Escaping keeps "_" and "%" in folder names
			// literal.
			spec.and(MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'", dir + "/%");
			spec.and(MediaStore.MediaColumns.DATA + " NOT LIKE ? ESCAPE '\\'", dir + "/%/%");
		}
		addSecretRule(spec, type);
		return resolve(resolver, getContentUri(type), getProjection(type), spec,
				MediaStore.MediaColumns.DISPLAY_NAME);
	}

	public Cursor queryByDisplayNameInContext(Context context, int type, String path) {
		return queryByDisplayName(context.getContentResolver(), type, path);
	}

	/**
	 * The row whose file path, or whose content URI, is the key; -1 when none (or no cursor).
	 * The cursor is left on that row.
	 */
	public int findRowIndex(Cursor cursor, String key) {
		// On each row the path is compared before the id. A content key matches by its last
		// segment, e.g. ".../media/42" against _id "42".
		if (cursor == null || key == null || !cursor.moveToFirst()) {
			return -1;
		}
		int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
		String id = key.startsWith("content://") ? Uri.parse(key).getLastPathSegment() : null;
		do {
			if (dataIndex != -1 && key.equals(cursor.getString(dataIndex))) {
				return cursor.getPosition();
			}
			if (id != null && idIndex != -1 && id.equals(cursor.getString(idIndex))) {
				return cursor.getPosition();
			}
		} while (cursor.moveToNext());
		// On no match the cursor is left on the first row, not past the end.
		cursor.moveToFirst();
		return -1;
	}

	public Cursor queryVideos(Context context, String sort) {
		Spec spec = new Spec();
		addSecretRule(spec, 1);
		return resolve(context.getContentResolver(), getContentUri(1), getVideoProjection(), spec, sort);
	}

	public Cursor queryVideosByBucket(Context context, String bucketId, String sort) {
		Spec spec = new Spec();
		spec.and(MediaStore.Video.Media.BUCKET_ID + "=?", bucketId);
		addSecretRule(spec, 1);
		return resolve(context.getContentResolver(), getContentUri(1), getVideoProjection(), spec, sort);
	}

	public Cursor queryVideosByDate(Context context, String date, String sort) {
		Spec spec = new Spec();
		spec.and(getDateTakenColumn() + "=?", date);
		addSecretRule(spec, 1);
		return resolve(context.getContentResolver(), getContentUri(1), getVideoProjection(), spec, sort);
	}

	/** Columns 0 audio id, 1 title, 2 size, 3 duration, in play order. */
	public Cursor queryPlaylistMembers(ContentResolver resolver, long playlistId) {
		// Unlike the list queries, no secret rule or search applies here. The result may be null,
		// as with any resolver query.
		return resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID,
						MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE,
						MediaStore.Audio.Media.DURATION },
				null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
	}

	/** One row per taken date ("_id" holds the "yyyy/MM/dd" key), in the order of the sort. */
	public Cursor queryImageDates(Context context, String sort) {
		return queryGroups(context, 2, getDateTakenColumn(), sort);
	}

	/** One row per folder ("_id" holds the bucket id), in the order of the sort. */
	public Cursor queryImageBuckets(Context context, String sort) {
		return queryGroups(context, 2, MediaStore.Images.Media.BUCKET_ID, sort);
	}

	/** One row per taken date of the videos ("_id" holds the "yyyy/MM/dd" key). */
	public Cursor queryVideoDates(Context context, String sort) {
		return queryGroups(context, 1, getDateTakenColumn(), sort);
	}

	/** One row per folder of the videos ("_id" holds the bucket id). */
	public Cursor queryVideoBuckets(Context context, String sort) {
		return queryGroups(context, 1, MediaStore.Video.Media.BUCKET_ID, sort);
	}

	// ---- drawable cache ----

	public synchronized Drawable getCachedDrawable(String key, int type) {
		HashMap<String, Drawable> cache = drawableCache.get(type);
		return cache != null ? cache.get(key) : null;
	}

	public synchronized void putCachedDrawable(String key, Drawable drawable, int type) {
		HashMap<String, Drawable> cache = drawableCache.get(type);
		if (cache == null) {
			cache = new HashMap<String, Drawable>();
			drawableCache.put(type, cache);
		}
		cache.put(key, drawable);
	}

	// ---- building ----

	private Spec buildSpec(int type, HashMap<String, String> conditions,
			HashMap<Integer, String> searchStrings) {
		Spec spec = new Spec();
		spec.uri = getContentUri(type);
		spec.projection = getProjection(type);
		// Conditions are keyed by column name; the playlist id sits under "_id", the name
		// Playlists._ID gives.
		String artistId = conditions != null ? conditions.get(MediaStore.Audio.Media.ARTIST_ID) : null;
		String albumId = conditions != null ? conditions.get(MediaStore.Audio.Media.ALBUM_ID) : null;
		String playlistId = conditions != null ? conditions.get(MediaStore.Audio.Playlists._ID) : null;
		switch (type) {
		case 0:
			if (!TextUtils.isEmpty(playlistId)) {
				// A non-numeric id throws NumberFormatException.
				spec.uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
						Long.parseLong(playlistId));
				// In these rows _id is the member row; the song's id is audio_id.
				spec.projection = MEMBER_PROJECTION.clone();
			}
			// album id 0 is the "All" row: every song of the artist.
			if (!TextUtils.isEmpty(albumId) && !"0".equals(albumId)) {
				spec.and(MediaStore.Audio.Media.ALBUM_ID + "=?", albumId);
			}
			// With both set, the album and the artist must both match.
			if (!TextUtils.isEmpty(artistId)) {
				spec.and(MediaStore.Audio.Media.ARTIST_ID + "=?", artistId);
			}
			break;
		case 4:
			if (!TextUtils.isEmpty(artistId)) {
				spec.uri = MediaStore.Audio.Artists.Albums.getContentUri("external",
						Long.parseLong(artistId));
				// This projection counts only the artist's songs on each album.
				spec.projection = ARTIST_ALBUM_PROJECTION.clone();
			}
			break;
		case 5:
			// Playlists without a name are left out; this clause binds no value.
			spec.and(MediaStore.Audio.Playlists.NAME + " != ''", null);
			break;
		case 1:
		case 2:
			// Images and videos share the column names bucket_id and datetaken, so one branch
			// serves both. The date value must be a "yyyy/MM/dd" key as made by
			// getDateTakenColumn.
			if (conditions != null && conditions.get(MediaStore.Images.Media.BUCKET_ID) != null) {
				spec.and(MediaStore.Images.Media.BUCKET_ID + "=?",
						conditions.get(MediaStore.Images.Media.BUCKET_ID));
			}
			if (conditions != null && conditions.get(MediaStore.Images.Media.DATE_TAKEN) != null) {
				spec.and(getDateTakenColumn() + "=?", conditions.get(MediaStore.Images.Media.DATE_TAKEN));
			}
			break;
		default:
			break;
		}
		// Every query built here gets the secret rule and then the search, each with its own
		// value.
		addSecretRule(spec, type);
		addSearch(spec, type, searchStrings);
		return spec;
	}

	/** Rows under the secret folder stay out unless they are to be shown. */
	private void addSecretRule(Spec spec, int type) {
		if (!showSecret && (type == 0 || type == 1 || type == 2)) {
			// The IS NULL branch keeps rows without a path: NOT LIKE on NULL yields NULL, which
			// WHERE would drop. Only files below the folder match, through the pattern
			// secretFolderPath + "/%".
			spec.and("(" + MediaStore.MediaColumns.DATA + " IS NULL OR "
					+ MediaStore.MediaColumns.DATA + " NOT LIKE ? ESCAPE '\\')",
					escapeLike(secretFolderPath) + "/%");
		}
	}

	/** The type's search string narrows the column the type is named by. */
	private void addSearch(Spec spec, int type, HashMap<Integer, String> searchStrings) {
		String search = searchStrings != null ? searchStrings.get(type) : null;
		if (TextUtils.isEmpty(search)) {
			return;
		}
		String column;
		switch (type) {
		case 3:
			column = MediaStore.Audio.Artists.ARTIST;
			break;
		case 4:
			column = MediaStore.Audio.Albums.ALBUM;
			break;
		case 5:
			column = MediaStore.Audio.Playlists.NAME;
			break;
		default:
			column = MediaStore.MediaColumns.TITLE;
			break;
		}
		// Matches anywhere in the column, with wildcards in the search taken literally: "50%"
		// becomes "%50\%%".
		spec.and(column + " LIKE ? ESCAPE '\\'", "%" + escapeLike(search) + "%");
	}

	private Cursor queryGroups(Context context, int type, String keyColumn, String sort) {
		// No conditions and no search apply, so every row of the type except the hidden ones is
		// grouped.
		Spec spec = buildSpec(type, null, null);
		String[] columns = new String[] { MediaStore.MediaColumns._ID,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN, MediaStore.MediaColumns.TITLE,
				MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA };
		String[] projection = new String[columns.length];
		// The key is read back as column 0 and handed out under "_id", the name columns[0] gives
		// it.
		projection[0] = keyColumn + " AS group_key";
		System.arraycopy(columns, 1, projection, 1, columns.length - 1);
		Cursor rows = resolve(context.getContentResolver(), spec.uri, projection, spec, sort);
		if (rows == null) {
			return null;
		}
		LongMatrixCursor groups = new LongMatrixCursor(columns);
		LinkedHashSet<String> seen = new LinkedHashSet<String>();
		try {
			while (rows.moveToNext()) {
				// Rows without a key group under "", together with undated rows.
				String key = rows.getString(0);
				if (key == null) {
					key = "";
				}
				// Only the first row of each key in sort order is kept, so a group's other columns
				// (title, size, data) are that row's.
				if (seen.add(key)) {
					Object[] row = new Object[columns.length];
					row[0] = key;
					for (int i = 1; i < columns.length; i++) {
						// All values are carried as strings.
						row[i] = rows.getString(i);
					}
					groups.addRow(row);
				}
			}
		} finally {
			// The rows are closed here; the caller owns the returned cursor.
			rows.close();
		}
		return groups;
	}

	private static Cursor resolve(ContentResolver resolver, Uri uri, String[] projection,
			Spec spec, String sort) {
		// Types without a URI end here with null, so callers must treat null as no cursor.
		if (uri == null) {
			return null;
		}
		return resolver.query(uri, projection, spec.selection(), spec.args(), sort);
	}

	private static String escapeLike(String value) {
		// The backslash goes first, or the escapes added for % and _ would be doubled. Example:
		// a_b%c becomes a\_b\%c.
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	// ---- items handed to the players ----

	/**
	 * A playing item. {@code path} holds the file path or URI the player opens,
	 * {@code mimeType} the MIME type, {@code size} the file size, {@code albumId} the album
	 * id and {@code dateAdded} the first of the trailing numbers.
	 */
	public static class MediaItem {
		public int id;
		public String path;
		public String mimeType;
		public long duration;
		public float size;
		public int albumId;
		public int dateAdded;

		public MediaItem(int id, int position, String title, String path, String mimeType,
				float size, long duration, int dateAdded, int extra1, int albumId, int extra2,
				int extra3) {
			this.id = id;
			this.path = path;
			this.mimeType = mimeType;
			this.size = size;
			this.duration = duration;
			this.dateAdded = dateAdded;
			this.albumId = albumId;
		}

		public String getFilePath() {
			return path;
		}

		public String getFileName() {
			// This is the last path element; for a content URI string it is the id, e.g. "42".
			return path != null ? new File(path).getName() : null;
		}
	}

	/** A playing song: {@code title} holds the display title. */
	public static class ExtendedMediaItem extends MediaItem {
		public String artist;
		public String album;
		public String title;
		public String albumArt;

		public ExtendedMediaItem(int id, int position, String title, String path, String mimeType,
				float size, String artist, String album, String albumArt, long duration,
				int dateAdded, int extra1, int albumId, int extra2, int extra3) {
			super(id, position, title, path, mimeType, size, duration, dateAdded, extra1, albumId,
					extra2, extra3);
			this.artist = artist;
			this.album = album;
			this.title = title;
			this.albumArt = albumArt;
		}
	}
}
