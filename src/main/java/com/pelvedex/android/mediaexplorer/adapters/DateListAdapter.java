/*
 * Lists date groups behind a leading "All" row, reading the date key from the cursor's _id column.
 * Position 0 is "All" with no folder icon; position i shows cursor row i - 1. An empty key is
 * shown as the "no taken date" label. getItem moves the shared cursor, so its position follows the
 * most recent call.
 */
package com.pelvedex.android.mediaexplorer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * Date list with a leading "All" row; adapter position i maps to row i - 1 of the shared cursor.
 */
public class DateListAdapter extends BaseAdapter {
    private final Context context;
    private final Cursor cursor;
    private final LayoutInflater inflater;

    public DateListAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One row more than the cursor, for "All"; an empty cursor still lists "All".
        return cursor.getCount() + 1;
    }

    @Override
    public Object getItem(int i) {
        // position 0 leaves the cursor before its first row
        cursor.moveToPosition(i - 1);
        return cursor;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.layout_explorer_item, parent, false);
            // The folder icon is set only when the row is inflated, since later binds only change
            // its visibility.
            MediaExplorerUtils.setFolderListIcon(context, (android.widget.ImageView) view.findViewById(R.id.folderimage));
        }
        TextView name = (TextView) view.findViewById(R.id.pathname);
        MediaExplorerUtils.applyTextStyle(context, name, 0);
        view.findViewById(R.id.image_secret).setVisibility(View.GONE);
        if (i == 0) {
            // Recycled rows may come from either kind of row, so both branches set the icon
            // visibility.
            view.findViewById(R.id.folderimage).setVisibility(View.GONE);
            name.setText(R.string.all);
        } else {
            view.findViewById(R.id.folderimage).setVisibility(View.VISIBLE);
            // For example, position 3 reads cursor row 2.
            if (cursor.moveToPosition(i - 1)) {
                String key = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                name.setText(TextUtils.isEmpty(key) ? context.getString(R.string.image_file_no_takendate) : key);
            }
        }
        return view;
    }
}
