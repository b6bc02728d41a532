/*
 * Base for video list adapters whose rows have title, size and time text views. It applies text
 * style 0 to the title and style 1 to size and time, both when a view is created and on every
 * bind, so recycled rows follow the current styling. Subclasses fill in the values after calling
 * super. The second constructor passes options and a media type through for subclasses that load
 * thumbnails.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;

abstract class VideoBaseAdapter extends MediaBaseAdapter {
    public VideoBaseAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
    }

    /**
     * Used by subclasses that need MediaBaseAdapter's thumbnail loading; the first constructor
     * passes no options.
     */
    public VideoBaseAdapter(Context context, int layout, Cursor cursor, AdapterOptions adapterOptions, String type) {
        super(context, layout, cursor, adapterOptions, type);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        MediaExplorerUtils.applyTextStyle(context, (TextView) view.findViewById(R.id.videotitle), 0);
        MediaExplorerUtils.applyTextStyle(context, (TextView) view.findViewById(R.id.videosize), 1);
        MediaExplorerUtils.applyTextStyle(context, (TextView) view.findViewById(R.id.videotime), 1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        MediaExplorerUtils.applyTextStyle(context, (TextView) newView.findViewById(R.id.videotitle), 0);
        MediaExplorerUtils.applyTextStyle(context, (TextView) newView.findViewById(R.id.videosize), 1);
        MediaExplorerUtils.applyTextStyle(context, (TextView) newView.findViewById(R.id.videotime), 1);
        return newView;
    }
}
