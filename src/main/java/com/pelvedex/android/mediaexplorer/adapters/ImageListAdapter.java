package com.pelvedex.android.mediaexplorer.adapters;

import android.content.Context;
import android.database.Cursor;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * The pre-SDK-5 form of ImageThumbnailListAdapter: it runs its own thumbnail loader, which recycle() shuts
 * down and clearCache() stops.
 */
public class ImageListAdapter extends ImageThumbnailListAdapter {
    public ImageListAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor, MediaExplorerUtils.createAdapterForType(context, "image"));
    }

    public void recycle() {
        // This stops the loader threads and empties the cache, so the adapter shows only
        // placeholders afterwards.
        options.shutdown();
    }

    public void clearCache() {
        // This keeps the threads and cached bitmaps and drops only pending loads.
        options.stopLoading();
    }
}
