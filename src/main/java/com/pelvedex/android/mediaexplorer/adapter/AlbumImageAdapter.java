/*
 * Binds playlist rows: each cell shows the playlist name under a fixed playlist icon. When the
 * "key_preference_sjis" setting is on, the name is passed through normalizeEncoding first. The
 * setting and the name column index are read once, when the adapter is built.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * Playlist grid cells: the playlist name under the playlist icon (playlists have no art).
 */
public class AlbumImageAdapter extends MediaBaseAdapter {
    private final int nameIndex;
    private final boolean sjisEnabled;

    public AlbumImageAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        nameIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ItemHolder itemHolder = (ItemHolder) view.getTag();
        String name = cursor.getString(nameIndex);
        // The preference is read in the constructor, so changing it affects only adapters created
        // afterwards.
        itemHolder.titleView.setText(sjisEnabled ? MediaExplorerUtils.normalizeEncoding(name) : name);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.imageView = newView.findViewById(R.id.image_albumart);
        // The icon is set once per inflated cell; bindView never touches the image, so recycled
        // cells keep it.
        MediaExplorerUtils.setPlaylistIcon(context, itemHolder.imageView);
        itemHolder.titleView = newView.findViewById(R.id.text_albumname);
        itemHolder.secretView = newView.findViewById(R.id.image_secret);
        itemHolder.secretView.setVisibility(View.GONE);
        newView.setTag(itemHolder);
        return newView;
    }
}
