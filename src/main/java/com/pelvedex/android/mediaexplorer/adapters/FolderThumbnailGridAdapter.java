/*
 * Binds folder grid cells: the bucket name, plus a thumbnail of the folder's first image. That
 * image is found by a MediaStore query on the bucket id, ordered by the folder sort preference.
 * The query runs once per bind.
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
import com.pelvedex.android.mediaexplorer.preferences.ImageSortPreference;

/**
 * Folders in a grid: the folder name and a thumbnail of its first image in the folder sort order.
 */
public class FolderThumbnailGridAdapter extends ImageThumbnailListAdapter {
    public FolderThumbnailGridAdapter(Context context, int layout, Cursor cursor, AdapterOptions options) {
        super(context, layout, cursor, options);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.text_albumname)).setText(
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
        // A folder with no matching image yields null, so showImage hides the badge and leaves the
        // cell empty.
        String path = findFirstImagePath(context, MediaStore.Images.Media.BUCKET_ID,
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)),
                MediaExplorerUtils.getImageSortOrder(ImageSortPreference.getInstance().getFolderTitleSortType(context), 12));
        showImage(view, (ImageView) view.findViewById(R.id.image_albumart_content), path);
    }
}
