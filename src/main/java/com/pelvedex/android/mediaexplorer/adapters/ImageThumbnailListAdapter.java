package com.pelvedex.android.mediaexplorer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;
import com.pelvedex.android.mediaexplorer.adapter.MediaBaseAdapter;

/**
 * Image rows over the activity's cursor: title, size, taken date, a thumbnail loaded from the
 * file path through the list's loader, and the secret badge for files in the secret folder.
 */
public class ImageThumbnailListAdapter extends MediaBaseAdapter {

    public ImageThumbnailListAdapter(Context context, int layout, Cursor cursor, AdapterOptions options) {
        super(context, layout, cursor, options, "image");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.imagetitle);
        TextView size = (TextView) view.findViewById(R.id.imagesize);
        TextView date = (TextView) view.findViewById(R.id.imagedatetime);
        MediaExplorerUtils.applyTextStyle(context, title, 0);
        MediaExplorerUtils.applyTextStyle(context, size, 1);
        MediaExplorerUtils.applyTextStyle(context, date, 1);
        title.setText(getTitle(cursor));
        // the largest unit the size is above, as in the details dialog
        float bytes = cursor.getFloat(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        // The comparisons are strict, so exactly 1024 bytes shows as 1024 in the byte format,
        // while 1536 bytes shows as 1.5 in the kilobyte format.
        if (bytes / 1073741824f > 1) {
            size.setText(MediaQueryHelper.gbFormat.format(bytes / 1073741824f));
        } else if (bytes / 1048576f > 1) {
            size.setText(MediaQueryHelper.mbFormat.format(bytes / 1048576f));
        } else if (bytes / 1024f > 1) {
            size.setText(MediaQueryHelper.kbFormat.format(bytes / 1024f));
        } else {
            size.setText(MediaQueryHelper.byteFormat.format(bytes));
        }
        int taken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        // A missing taken date leaves the field empty instead of keeping a recycled row's date.
        date.setText(cursor.isNull(taken) ? "" : MediaExplorerUtils.formatDate(cursor.getLong(taken)));
        showImage(view, (ImageView) view.findViewById(R.id.iamgeimage),
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
    }

    /**
     * Shared by the grid adapter.
     */
    static String getTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
    }

    /**
     * Clears the recycled image, sets the secret badge from the path and loads its thumbnail.
     */
    void showImage(View view, ImageView image, String path) {
        // Cleared first so a recycled view never shows the previous row's image while the new one
        // loads.
        image.setImageDrawable(null);
        // The badge follows the path prefix alone and hides for a null path.
        view.findViewById(R.id.image_secret).setVisibility(
                path != null && path.startsWith(MediaQueryHelper.secretFolderPath) ? View.VISIBLE : View.GONE);
        if (path != null) {
            loadThumbnail(path, image);
        }
    }

    /**
     * Path of the first image whose column holds value, in the given order, or null.
     */
    static String findFirstImagePath(Context context, String column, String value, String order) {
        // The column name is concatenated into the selection, so callers must pass a real column;
        // the value goes as an argument.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, column + "=?", new String[] { value }, order);
        String path = null;
        if (c != null && c.moveToFirst()) {
            path = c.getString(0);
        }
        // Closed on every path, including a query that found no row.
        MediaExplorerUtils.closeCursor(c);
        return path;
    }
}
