/*
 * Keeps media rows in one SQLite database and answers content URIs by mapping each one to a
 * Target. query wraps the Target's SELECT with the caller's selection, row id and order. insert,
 * update and delete write to the Target's table under its fixed filter. call("scan_file") walks
 * the disk to add or drop rows. Both insert and scanning pass through fillFileValues, which
 * derives missing columns and reuses the album or artist id an existing row already has for the
 * same name.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the device's media store (the platform MediaProvider, authority "media"), which
 * Robolectric lacks. Compiled with the tests only and registered by them:
 * {@code Robolectric.setupContentProvider(MediaStoreStandIn.class, "media")}.
 * Rows live in an in-memory SQLite database and come from whoever fills it (tests, or
 * {@code call("scan_file", path)} as MediaStore.scanFile sends it), as the media scanner would.
 * Answers query / insert / bulkInsert / update / delete / getType / openFile / call("scan_file")
 * for the "external" volume:
 * audio/media[/id], video/media[/id], images/media[/id], file[/id],
 * audio/albums[/id], audio/artists[/id], audio/artists/id/albums, audio/albumart[/id],
 * audio/playlists[/id], audio/playlists/id/members[/id].
 * Albums and artists are derived from the audio rows; album_id / artist_id, title_key,
 * _display_name, title, mime_type, media_type, bucket_id, bucket_display_name and date_added
 * are filled in when an insert leaves them out.
 */
public class MediaStoreStandIn extends ContentProvider {
	private static final int MEDIA_IMAGE = 1;
	private static final int MEDIA_AUDIO = 2;
	private static final int MEDIA_VIDEO = 3;

	private static final String[] FILE_COLUMNS = new String[] { "_id", "_data", "_display_name",
			"title", "title_key", "mime_type", "media_type", "_size", "date_added",
			"date_modified", "datetaken", "duration", "artist", "artist_id", "album",
			"album_id", "album_artist", "composer", "year", "track", "is_music", "is_alarm",
			"is_ringtone", "is_notification", "is_podcast", "bookmark", "bucket_id",
			"bucket_display_name", "orientation", "width", "height", "resolution",
			"description", "latitude", "longitude", "is_pending", "is_trashed" };

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null database name makes the database in-memory, so every row is lost when the
		// provider instance goes away, whereas the platform media store keeps its rows on the
		// device.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder sql = new StringBuilder(
						"CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (String column : FILE_COLUMNS) {
					if (!column.equals("_id")) {
						sql.append(", ").append(column).append(isText(column) ? " TEXT" : " INTEGER");
					}
				}
				db.execSQL(sql.append(")").toString());
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
				db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static boolean isText(String column) {
		return Arrays.asList("_data", "_display_name", "title", "title_key", "mime_type",
				"artist", "album", "album_artist", "composer", "bucket_display_name",
				"resolution", "description").contains(column);
	}

	/** What a URI names: the SQL it reads from, the table it writes to and a fixed filter. */
	private static class Target {
		String source;        // SELECT the URI reads from
		String table;         // table written by insert/update/delete, null when read-only
		String filter;        // fixed part of write selections
		String id;            // trailing row id
		int mediaType;        // media_type of rows inserted here (0: from the mime type)
		long playlistId = -1;
		boolean albumArt;
	}

	private Target resolve(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() < 2) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Target t = new Target();
		// The volume segment s.get(0) is never read, so "internal", "external" or any other volume
		// name reaches the same tables, whereas the platform keeps each volume's rows apart.
		String a = s.get(1);
		String b = s.size() > 2 ? s.get(2) : null;
		int next;
		if ("file".equals(a)) {
			t.table = "files";
			t.filter = "1";
			next = 2;
		} else if (("audio".equals(a) || "video".equals(a) || "images".equals(a)) && "media".equals(b)) {
			t.mediaType = "audio".equals(a) ? MEDIA_AUDIO : "video".equals(a) ? MEDIA_VIDEO : MEDIA_IMAGE;
			t.table = "files";
			t.filter = "media_type=" + t.mediaType;
			next = 3;
		} else if ("audio".equals(a) && "albums".equals(b)) {
			t.source = albumsSql(null);
			next = 3;
		} else if ("audio".equals(a) && "artists".equals(b)) {
			if (s.size() > 4 && "albums".equals(s.get(4))) {
				t.source = albumsSql(Long.parseLong(s.get(3)));
				return t;
			}
			t.source = "SELECT artist_id AS _id, artist_id, artist, lower(artist) AS artist_key,"
					+ " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
					+ " FROM files WHERE media_type=" + MEDIA_AUDIO + " GROUP BY artist_id";
			next = 3;
		} else if ("audio".equals(a) && "albumart".equals(b)) {
			t.albumArt = true;
			next = 3;
		} else if ("audio".equals(a) && "playlists".equals(b)) {
			if (s.size() > 4 && "members".equals(s.get(4))) {
				t.playlistId = Long.parseLong(s.get(3));
				t.source = "SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
						+ " m.play_order AS play_order, f._data AS _data, f._display_name AS _display_name,"
						+ " f.title AS title, f.title_key AS title_key, f.mime_type AS mime_type,"
						+ " f._size AS _size, f.date_added AS date_added, f.duration AS duration,"
						+ " f.artist AS artist, f.artist_id AS artist_id, f.album AS album,"
						+ " f.album_id AS album_id, f.is_music AS is_music"
						+ " FROM audio_playlists_map m JOIN files f ON f._id = m.audio_id"
						+ " WHERE m.playlist_id=" + t.playlistId;
				t.table = "audio_playlists_map";
				t.filter = "playlist_id=" + t.playlistId;
				next = 5;
			} else {
				t.source = "SELECT _id, name, name AS title, _data, date_added, date_modified FROM playlists";
				t.table = "playlists";
				t.filter = "1";
				next = 3;
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (t.source == null && t.table != null) {
			t.source = "SELECT * FROM files WHERE " + t.filter;
		}
		if (s.size() > next) {
			t.id = s.get(next);
		}
		return t;
	}

	private static String albumsSql(Long artistId) {
		return "SELECT album_id AS _id, album_id, album, lower(album) AS album_key,"
				+ " artist, artist_id, count(*) AS numsongs, count(*) AS numsongs_by_artist,"
				+ " min(year) AS minyear, max(year) AS maxyear, NULL AS album_art"
				+ " FROM files WHERE media_type=" + MEDIA_AUDIO
				+ (artistId != null ? " AND artist_id=" + artistId : "") + " GROUP BY album_id";
	}

	private static String defaultOrder(Uri uri, Target t) {
		String path = uri.getPath();
		if (t.playlistId >= 0) return "play_order";
		if (path.contains("/audio/media")) return "title_key";
		if (path.contains("/audio/albums") || path.endsWith("/albums")) return "album_key";
		if (path.contains("/audio/artists")) return "artist_key";
		if (path.contains("/audio/playlists")) return "name";
		if (path.contains("/video/media")) return "title";
		if (path.contains("/images/media")) return "bucket_display_name";
		return null;
	}

	private static String where(String selection, String id, List<String> args, String[] selectionArgs) {
		StringBuilder w = new StringBuilder();
		if (!TextUtils.isEmpty(selection)) {
			w.append("(").append(selection).append(")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		if (id != null) {
			if (w.length() > 0) w.append(" AND ");
			w.append("_id=?");
			args.add(id);
		}
		return w.length() > 0 ? w.toString() : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Target t = resolve(uri);
		if (t.albumArt) {
			// No art is stored: every album reports none.
			return new MatrixCursor(new String[] { "_id", "_data" });
		}
		List<String> args = new ArrayList<String>();
		String w = where(selection, t.id, args, selectionArgs);
		String order = !TextUtils.isEmpty(sortOrder) ? sortOrder : defaultOrder(uri, t);
		// Rows with is_pending or is_trashed set to 1 are returned like any other, whereas the
		// platform media store on Android 10 and later leaves them out of a query unless the
		// caller asks for them.
		String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
				+ " FROM (" + t.source + ")" + (w != null ? " WHERE " + w : "")
				+ (order != null ? " ORDER BY " + order : "");
		Cursor c = helper.getReadableDatabase().rawQuery(sql, args.toArray(new String[args.size()]));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = resolve(uri);
		if (t.table == null) {
			throw new UnsupportedOperationException("Read-only URI " + uri);
		}
		ContentValues v = new ContentValues(values);
		SQLiteDatabase db = helper.getWritableDatabase();
		long now = System.currentTimeMillis() / 1000;
		if (t.table.equals("files")) {
			fillFileValues(db, v, t.mediaType, now);
		} else if (t.table.equals("playlists")) {
			if (!v.containsKey("date_added")) v.put("date_added", now);
		} else {
			v.put("playlist_id", t.playlistId);
		}
		long id = db.insertOrThrow(t.table, null, v);
		Uri result = ContentUris.withAppendedId(t.playlistId >= 0 || t.id == null ? uri
				: Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))), id);
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	/** What the media scanner would write for a file row the inserter left out. */
	private void fillFileValues(SQLiteDatabase db, ContentValues v, int mediaType, long now) {
		for (String key : v.keySet()) {
			if (!Arrays.asList(FILE_COLUMNS).contains(key)) {
				throw new IllegalArgumentException("Unknown column " + key);
			}
		}
		// The file's contents are never read: title comes only from the file name, and artist,
		// album, duration, width and height stay null unless the inserter supplies them, whereas
		// the platform scanner fills them from the file's embedded metadata.
		String data = v.getAsString("_data");
		File file = data != null ? new File(data) : null;
		if (file != null) {
			if (!v.containsKey("_display_name")) v.put("_display_name", file.getName());
			if (!v.containsKey("mime_type")) v.put("mime_type", mimeTypeOf(file.getName()));
			File parent = file.getParentFile();
			if (parent != null && !v.containsKey("bucket_id")) {
				v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
			}
			if (parent != null && !v.containsKey("bucket_display_name")) {
				v.put("bucket_display_name", parent.getName());
			}
			if (!v.containsKey("_size") && file.isFile()) v.put("_size", file.length());
		}
		if (!v.containsKey("title") && v.getAsString("_display_name") != null) {
			String name = v.getAsString("_display_name");
			v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		}
		if (!v.containsKey("title_key") && v.getAsString("title") != null) {
			// The key is the plain lower-cased title, whereas the platform builds it with
			// MediaStore.Audio.keyFor, which drops leading articles and punctuation, so sorting by
			// title_key can differ. For example, "The Song" sorts under "t" here rather than under
			// "s".
			v.put("title_key", v.getAsString("title").toLowerCase(Locale.ROOT));
		}
		if (!v.containsKey("media_type")) {
			v.put("media_type", mediaType != 0 ? mediaType : mediaTypeOf(v.getAsString("mime_type")));
		}
		if (!v.containsKey("date_added")) v.put("date_added", now);
		if (!v.containsKey("date_modified")) v.put("date_modified", now);
		if (v.getAsInteger("media_type") == MEDIA_AUDIO) {
			if (!v.containsKey("is_music")) v.put("is_music", 1);
			if (!v.containsKey("album_id")) v.put("album_id", idFor(db, "album", v.getAsString("album")));
			if (!v.containsKey("artist_id")) v.put("artist_id", idFor(db, "artist", v.getAsString("artist")));
		}
	}

	/** The album or artist id the name already has, else the next free one. */
	private static long idFor(SQLiteDatabase db, String column, String name) {
		String idColumn = column + "_id";
		Cursor c = name == null
				? db.rawQuery("SELECT " + idColumn + " FROM files WHERE " + column + " IS NULL AND "
						+ idColumn + " IS NOT NULL LIMIT 1", null)
				: db.rawQuery("SELECT " + idColumn + " FROM files WHERE " + column + "=? AND "
						+ idColumn + " IS NOT NULL LIMIT 1", new String[] { name });
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT ifnull(max(" + idColumn + "), 0) + 1 FROM files", null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	static String mimeTypeOf(String name) {
		String ext = name.lastIndexOf('.') >= 0
				? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		switch (ext) {
		case "mp3": return "audio/mpeg";
		case "m4a": return "audio/mp4";
		case "aac": return "audio/aac";
		case "ogg": return "audio/ogg";
		case "wav": return "audio/x-wav";
		case "flac": return "audio/flac";
		case "amr": return "audio/amr";
		case "mid": case "midi": return "audio/midi";
		case "mp4": case "m4v": return "video/mp4";
		case "3gp": return "video/3gpp";
		case "mkv": return "video/x-matroska";
		case "webm": return "video/webm";
		case "avi": return "video/avi";
		case "wmv": return "video/x-ms-wmv";
		case "jpg": case "jpeg": return "image/jpeg";
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "bmp": return "image/x-ms-bmp";
		case "webp": return "image/webp";
		default: return null;
		}
	}

	private static int mediaTypeOf(String mime) {
		if (mime == null) return 0;
		if (mime.startsWith("audio/")) return MEDIA_AUDIO;
		if (mime.startsWith("video/")) return MEDIA_VIDEO;
		if (mime.startsWith("image/")) return MEDIA_IMAGE;
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = resolve(uri);
		if (t.table == null) {
			throw new UnsupportedOperationException("Read-only URI " + uri);
		}
		ContentValues v = new ContentValues(values);
		if (t.table.equals("files") && v.containsKey("title") && !v.containsKey("title_key")
				&& v.getAsString("title") != null) {
			v.put("title_key", v.getAsString("title").toLowerCase(Locale.ROOT));
		}
		List<String> args = new ArrayList<String>();
		String w = where(selection, t.id, args, selectionArgs);
		int count = helper.getWritableDatabase().update(t.table, v,
				t.filter + (w != null ? " AND " + w : ""), args.toArray(new String[args.size()]));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = resolve(uri);
		if (t.table == null) {
			throw new UnsupportedOperationException("Read-only URI " + uri);
		}
		List<String> args = new ArrayList<String>();
		String w = where(selection, t.id, args, selectionArgs);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete(t.table, t.filter + (w != null ? " AND " + w : ""),
				args.toArray(new String[args.size()]));
		// Members of deleted songs and of deleted playlists go with them.
		db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id NOT IN (SELECT _id FROM files)"
				+ " OR playlist_id NOT IN (SELECT _id FROM playlists)");
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		Target t = resolve(uri);
		if (t.id != null && "files".equals(t.table)) {
			Cursor c = helper.getReadableDatabase().rawQuery(
					"SELECT mime_type FROM files WHERE _id=?", new String[] { t.id });
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}
		return t.id != null ? "vnd.android.cursor.item/" + uri.getPathSegments().get(1)
				: "vnd.android.cursor.dir/" + uri.getPathSegments().get(1);
	}

	/** Opens the file of a media row (its _data). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target t = resolve(uri);
		if (t.id == null || !"files".equals(t.table)) {
			throw new FileNotFoundException("No file for " + uri);
		}
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT _data FROM (" + t.source
				+ ") WHERE _id=?", new String[] { t.id });
		String data;
		try {
			data = c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
		if (data == null) {
			throw new FileNotFoundException("No file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * "scan_file" (MediaStore.scanFile): adds the row of an existing file, or finds it, and
	 * returns its content URI in EXTRA_STREAM; a missing file's row is removed. A directory has
	 * its files scanned.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method) || arg == null) {
			return null;
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg), new HashSet<String>()));
		return out;
	}

	private Uri scan(File file, Set<String> seen) {
		Uri files = Uri.parse("content://media/external/file");
		if (!seen.add(file.getAbsolutePath())) {
			return null;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					scan(child, seen);
				}
			}
			// Rows under the directory whose file is gone are removed, as the scanner does.
			String dir = file.getAbsolutePath().replace("\\", "\\\\").replace("%", "\\%")
					.replace("_", "\\_") + "/%";
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT _id, _data FROM files WHERE _data LIKE ? ESCAPE '\\'",
					new String[] { dir });
			int removed = 0;
			try {
				while (c.moveToNext()) {
					if (!new File(c.getString(1)).exists()) {
						removed += db.delete("files", "_id=?", new String[] { c.getString(0) });
					}
				}
			} finally {
				c.close();
			}
			if (removed > 0) {
				db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id NOT IN (SELECT _id FROM files)");
				getContext().getContentResolver().notifyChange(files, null);
			}
			return files;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		String path = file.getAbsolutePath();
		if (!file.exists()) {
			db.delete("files", "_data=?", new String[] { path });
			return null;
		}
		long id;
		int mediaType;
		Cursor c = db.rawQuery("SELECT _id, media_type FROM files WHERE _data=?", new String[] { path });
		try {
			if (c.moveToFirst()) {
				id = c.getLong(0);
				mediaType = c.getInt(1);
			} else {
				ContentValues v = new ContentValues();
				v.put("_data", path);
				fillFileValues(db, v, 0, file.lastModified() / 1000);
				id = db.insertOrThrow("files", null, v);
				mediaType = v.getAsInteger("media_type");
				getContext().getContentResolver().notifyChange(files, null);
			}
		} finally {
			c.close();
		}
		switch (mediaType) {
		case MEDIA_AUDIO: return Uri.parse("content://media/external/audio/media/" + id);
		case MEDIA_VIDEO: return Uri.parse("content://media/external/video/media/" + id);
		case MEDIA_IMAGE: return Uri.parse("content://media/external/images/media/" + id);
		default: return ContentUris.withAppendedId(files, id);
		}
	}
}
