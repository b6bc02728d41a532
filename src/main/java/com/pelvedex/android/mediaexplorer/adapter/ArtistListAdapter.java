/*
 * Binds artist rows into list items showing the artist name and the cover of one of that artist's
 * albums. For each bound row, bindView runs a MediaStore query to find an album id for the artist,
 * uses it as the thumbnail key, and closes that cursor before going on. From Android 10 on, it
 * reads the whole albums table and scans for the artist. On older versions it asks the artist's
 * own albums table and takes its first row. Loading then goes through MediaBaseAdapter's
 * loadThumbnail with the "audio" type.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;

public class ArtistListAdapter extends MediaBaseAdapter {
    private final int artistIndex;
    private final int idIndex;
    private final boolean sjisEnabled;

    public ArtistListAdapter(Context context, int layout, Cursor cursor, AdapterOptions adapterOptions) {
        super(context, layout, cursor, adapterOptions, "audio");

        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        idIndex = cursor.getColumnIndex("_id");
        artistIndex = cursor.getColumnIndex("artist");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ItemHolder itemHolder = (ItemHolder) view.getTag();
        itemHolder.imageView.setImageBitmap(null);
        // Reset so a recycled view never keeps the previous artist's key when this artist's query
        // yields nothing.
        itemHolder.key = null;
        long artistId = cursor.getLong(idIndex);
        ContentResolver contentResolver = context.getContentResolver();
        // From Android 10 on, the artist's album is looked up in the albums table
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI : MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
        // Projection order matters: column 0 is album_id from Android 10 on and _id before it, and
        // getInt(0) below reads that column.
        Cursor albums = contentResolver.query(uri, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{"album_id", "artist_id"} : new String[]{"_id"}, null, null, null);
        if (albums != null) {
            if (albums.getCount() > 0) {
                albums.moveToFirst();
                // Starts from the first row; on Android 10 and later this value is kept when no
                // row's artist_id matches. Example: artist 7 with rows (album 10, artist 3) and
                // (album 11, artist 7) gives key "11".
                int albumId = albums.getInt(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    do {
                        // The first matching row ends the scan, so only one album per artist is
                        // used.
                        if (artistId == albums.getInt(albums.getColumnIndexOrThrow("artist_id"))) {
                            albumId = albums.getInt(albums.getColumnIndexOrThrow("album_id"));
                            break;
                        }
                    } while (albums.moveToNext());
                }
                // Only set when the query returned rows; otherwise the key stays null and no art
                // is loaded.
                itemHolder.key = String.valueOf(albumId);
            }
            // The cursor is closed whether or not it had rows.
            albums.close();
        }

        if (!sjisEnabled) {
            itemHolder.titleView.setText(cursor.getString(artistIndex));
        } else {
            itemHolder.titleView.setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(artistIndex)));
        }

        if (itemHolder.key != null) {
            setDefaultImageRes(MediaExplorerUtils.getNoImageThumbnailRes(context));
            loadThumbnail(itemHolder.key, itemHolder.imageView);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.imageView = newView.findViewById(R.id.image_albumart);
        itemHolder.imageView.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
        itemHolder.titleView = newView.findViewById(R.id.text_albumname);
        itemHolder.secretView = newView.findViewById(R.id.image_secret);
        itemHolder.secretView.setVisibility(View.GONE);
        newView.setTag(itemHolder);
        return newView;
    }
}
