/*
 * Binds cursor rows into list items that show the row's "name" column next to a playlist icon, on
 * top of the pathname styling from BaseItemAdapter. The name is shown as stored, or passed through
 * normalizeEncoding when the Shift_JIS preference was on at construction.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

public class FileItemAdapter extends BaseItemAdapter {
    /**
     * Holds only the views of the row bound last; each bindView looks them up again.
     */
    private ImageView folderImageView;
    private TextView pathnameView;
    private boolean sjisEnabled;

    public FileItemAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        pathnameView = view.findViewById(R.id.pathname);
        if (!sjisEnabled) {
            // The "name" column index is looked up on every bind rather than cached.
            pathnameView.setText(cursor.getString(cursor.getColumnIndex("name")));
        } else {
            pathnameView.setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(cursor.getColumnIndex("name"))));
        }
        pathnameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        folderImageView = view.findViewById(R.id.folderimage);
        // The icon is set on every bind, so recycled views always show it.
        MediaExplorerUtils.setPlaylistIcon(context, folderImageView);
    }
}
