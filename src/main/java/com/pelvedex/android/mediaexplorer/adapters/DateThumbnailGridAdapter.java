package com.pelvedex.android.mediaexplorer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;
import com.pelvedex.android.mediaexplorer.preferences.ImageSortPreference;

/**
 * Date groups in a grid: the date key (column _id) and a thumbnail of the group's first image.
 */
public class DateThumbnailGridAdapter extends ImageThumbnailListAdapter {
    public DateThumbnailGridAdapter(Context context, int layout, Cursor cursor, AdapterOptions options) {
        super(context, layout, cursor, options);
    }

    /** The date key ("" for "No date") is no number, so the position stands as the id. */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The _id column holds the date key, not a row id.
        String key = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        ((TextView) view.findViewById(R.id.text_albumname)).setText(
                TextUtils.isEmpty(key) ? context.getString(R.string.image_file_no_takendate) : key);
        // The no-date group has no key to query by, so it gets no thumbnail.
        String path = TextUtils.isEmpty(key) ? null : findFirstImagePath(context,
                MediaQueryHelper.getInstance().getDateTakenColumn(), key,
                MediaExplorerUtils.getImageSortOrder(ImageSortPreference.getInstance().getDateSortType(context), 6));
        // A null path leaves the image cleared with the badge hidden.
        showImage(view, (ImageView) view.findViewById(R.id.image_albumart_content), path);
    }
}
