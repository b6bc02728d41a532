package com.pelvedex.android.mediaexplorer.adapters;

import android.content.Context;
import android.database.Cursor;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * The pre-SDK-5 form of DateThumbnailGridAdapter: it runs its own thumbnail loader.
 */
public class DateGridAdapter extends DateThumbnailGridAdapter {
    public DateGridAdapter(Context context, int layout, Cursor cursor) {
        // The grid gets its own options object, made for images.
        super(context, layout, cursor, MediaExplorerUtils.createAdapterForType(context, "image"));
    }

}
