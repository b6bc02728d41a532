/*
 * Binds album rows from a cursor into list items showing the album name and cover art. Unlike the
 * grid adapter, it keeps no cache or loader of its own. It passes the "audio" type and the given
 * options to MediaBaseAdapter and requests covers through the inherited setDefaultImageRes and
 * loadThumbnail. newView stores an ItemHolder in each view's tag, which bindView relies on.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;

public class AlbumListAdapter extends MediaBaseAdapter {
    private int albumIndex;
    private int idIndex;
    private boolean sjisEnabled;

    public AlbumListAdapter(Context context, int layout, Cursor cursor, AdapterOptions adapterOptions) {
        super(context, layout, cursor, adapterOptions, "audio");
        // Read once here, so a later change to the Shift_JIS setting reaches only adapters built
        // afterwards.
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        idIndex = cursor.getColumnIndex("_id");
        albumIndex = cursor.getColumnIndex("album");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ItemHolder itemHolder = (ItemHolder) view.getTag();
        // Clears the previous row's cover on a recycled view before anything else is set.
        itemHolder.imageView.setImageDrawable(null);
        itemHolder.key = cursor.getString(idIndex);
        if (!sjisEnabled) {
            itemHolder.titleView.setText(cursor.getString(albumIndex));
        } else {
            itemHolder.titleView.setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(albumIndex)));
        }

        // A null album id skips loading, leaving the cleared image over the no-image background.
        if (itemHolder.key != null) {
            // The default image is set on each bind, before loadThumbnail is called.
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
