package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

/**
 * Cursor adapter that inflates its row layout; the thumbnail adapters hand their loads to the
 * AdapterOptions of their list.
 */
public class MediaBaseAdapter extends ResourceCursorAdapter {
    protected AdapterOptions options;

    public MediaBaseAdapter(Context context, int layout, Cursor cursor) {
        this(context, layout, cursor, null, null);
    }

    public MediaBaseAdapter(Context context, int layout, Cursor cursor, AdapterOptions options, String type) {
        // Flag 0 turns off auto-requery and content observing; data changes show only when the
        // cursor is replaced.
        super(context, layout, cursor, 0);
        this.options = options;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    /**
     * Image shown in the view while its thumbnail loads, and kept when none is found.
     */
    public void setDefaultImageRes(int resId) {
        // Without options, placeholder and thumbnail calls do nothing.
        if (options != null) {
            options.setDefaultImageRes(resId);
        }
    }

    public void loadThumbnail(String key, ImageView imageView) {
        if (options != null) {
            options.loadArt(key, imageView);
        }
    }
}
