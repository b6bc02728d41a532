package com.pelvedex.android.mediaexplorer.artwork.fetcher;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelvedex.android.mediaexplorer.ImageFetchTask;
import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * Makes the thumbnail of one kind of media: "audio" album art by album id (or by a song's path),
 * "video" a frame of the file, "image" a small copy of the file.
 */
public class ArtworkFetcher {
    private final Context context;
    private final String type;
    // -1 decodes album art at full size.
    private int size = -1;

    public ArtworkFetcher(Context context, String type) {
        // The application context is kept, not the caller's, so holding this fetcher does not hold
        // an activity.
        this.context = context.getApplicationContext();
        this.type = type;
    }

    /**
     * Sizes the art as a share of the display's shorter side.
     */
    public void setSizeRatio(Context context, float ratio) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080 x 1920 display with ratio 0.5 gives 540 for both width and height.
        size = Math.round(Math.min(metrics.widthPixels, metrics.heightPixels) * ratio);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Bitmap fetch(String key) {
        if ("audio".equals(type)) {
            // An all-digit key is taken as an album id; anything else is taken as a song's file
            // path.
            if (!TextUtils.isDigitsOnly(key)) {
                // The songs grid keys its rows by file path: a song's art is its album's.
                Cursor song = MediaQueryHelper.getInstance().queryByPath(context.getContentResolver(), 0, key);
                // A null cursor or no matching row leaves the key null, and no art is returned.
                key = song != null && song.moveToFirst()
                        ? song.getString(song.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)) : null;
                MediaQueryHelper.closeCursor(song);
                if (key == null) {
                    return null;
                }
            }
            BitmapDrawable art = MediaExplorerUtils.loadAlbumArt(context, key, size, size);
            return art == null ? null : art.getBitmap();
        } else if ("video".equals(type)) {
            // The video and image branches do not use size.
            return ThumbnailUtils.createVideoThumbnail(key, MediaStore.Video.Thumbnails.MINI_KIND);
        } else if ("image".equals(type)) {
            return ImageFetchTask.fetchBitmap(context, key);
        }
        // A type other than the three names gives no bitmap.
        return null;
    }
}
