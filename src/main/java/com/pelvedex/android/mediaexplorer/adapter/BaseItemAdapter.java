/*
 * Base for list adapters whose rows carry an R.id.pathname text view. It applies text style 0 to
 * that view both when a row view is created and each time one is bound, so recycled views pick up
 * the current style too. Subclasses call super first and then fill in the row.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

abstract class BaseItemAdapter extends MediaBaseAdapter {
    public BaseItemAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        MediaExplorerUtils.applyTextStyle(context, (TextView) view.findViewById(R.id.pathname), 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        MediaExplorerUtils.applyTextStyle(context, (TextView) newView.findViewById(R.id.pathname), 0);
        return newView;
    }
}
