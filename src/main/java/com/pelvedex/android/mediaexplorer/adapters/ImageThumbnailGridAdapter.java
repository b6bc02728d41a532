/*
 * Binds image grid cells with the title and a thumbnail loaded from the file path. It uses the
 * grid layout's text_albumname and image_albumart views, and shows no size or date.
 */
package com.pelvedex.android.mediaexplorer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;

/**
 * Image grid cells: title under the thumbnail, with the secret badge.
 */
public class ImageThumbnailGridAdapter extends ImageThumbnailListAdapter {
    public ImageThumbnailGridAdapter(Context context, int layout, Cursor cursor, AdapterOptions options) {
        super(context, layout, cursor, options);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.text_albumname);
        MediaExplorerUtils.applyTextStyle(context, title, 0);
        title.setText(getTitle(cursor));
        // A DATA path under the secret folder makes showImage show the badge.
        showImage(view, (ImageView) view.findViewById(R.id.image_albumart),
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
    }
}
