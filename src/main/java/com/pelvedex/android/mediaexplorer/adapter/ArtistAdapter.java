/*
 * Backs the artist list with one shared cursor: each row shows the name, the song count in the
 * size field and the album count in the date field. Both getItem and getView move that same cursor
 * to their position. A caller reading the cursor returned by getItem must therefore use it before
 * another row is bound. Column indices and the encoding setting are read once, when the adapter is
 * built.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * Artist list rows: the artist name with its album and song counts. getItem returns the cursor
 * moved to the row, which the list's click handler reads.
 */
public class ArtistAdapter extends BaseAdapter {
    private final Activity activity;
    private final LayoutInflater inflater;
    private final int itemLayout;
    private final Cursor cursor;

    private final int artistColumn;
    private final int albumCountColumn;
    private final int songCountColumn;
    private final boolean sjisEnabled;

    public ArtistAdapter(Activity activity, int itemLayout, Cursor cursor) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.itemLayout = itemLayout;
        this.cursor = cursor;
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(activity, "key_preference_sjis", false);
        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
        albumCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
        songCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // This moves the shared cursor, so the returned object's position changes with the next
        // getItem or getView call.
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemHolder holder;
        // A recycled view with no holder tag came from another layout and is inflated again
        // instead of reused.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(itemLayout, parent, false);
            holder = new ItemHolder();
            holder.icon = (ImageView) view.findViewById(R.id.iamgeimage);
            holder.title = (TextView) view.findViewById(R.id.imagetitle);
            holder.size = (TextView) view.findViewById(R.id.imagesize);
            holder.dateTime = (TextView) view.findViewById(R.id.imagedatetime);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        // Styles and the placeholder icon are set on every bind, because a recycled row may carry
        // another row's state. Artists get no art, only the placeholder.
        MediaExplorerUtils.applyTextStyle(activity, holder.title, 0);
        MediaExplorerUtils.applyTextStyle(activity, holder.size, 1);
        MediaExplorerUtils.applyTextStyle(activity, holder.dateTime, 1);
        holder.icon.setImageResource(MediaExplorerUtils.getNoImageThumbnailRes(activity));

        cursor.moveToPosition(position);
        String artist = cursor.getString(artistColumn);
        holder.title.setText(sjisEnabled ? MediaExplorerUtils.normalizeEncoding(artist) : artist);
        // A count column missing from the cursor (index -1) clears the text instead of reading it.
        // For example, a count of 12 is formatted with the songs_count string.
        holder.size.setText(songCountColumn < 0 ? null
                : activity.getString(R.string.songs_count, cursor.getInt(songCountColumn)));
        holder.dateTime.setText(albumCountColumn < 0 ? null
                : activity.getString(R.string.albums_count, cursor.getInt(albumCountColumn)));
        return view;
    }
}
