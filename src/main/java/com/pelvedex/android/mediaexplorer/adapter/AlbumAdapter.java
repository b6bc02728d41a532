/*
 * Shows albums from a media cursor as list rows and, when allLabel is non-null, adds a leading
 * "All <label>" row. Each row moves the shared cursor to its album and fills the title, song count
 * and first year. The row's _id string goes to an AdapterOptions art loader whose ArtworkFetcher
 * is built in the constructor. getItem and getView both move the same cursor, so the cursor that
 * getItem returns stays on that row only until the next call that moves it. Column indexes are
 * looked up once, so the cursor's projection must not change while the adapter uses it.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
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
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;
import com.pelvedex.android.mediaexplorer.artwork.fetcher.ArtworkFetcher;

public class AlbumAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected int itemLayout;
    protected Cursor cursor;
    /**
     * When non-null, every adapter position is one ahead of its cursor row: position 0 is the
     * "All" row and position p shows cursor row p - 1.
     */
    private String allLabel;

    private AdapterOptions artLoader;

    private final int idColumn;
    private final int albumColumn;
    private final int minYearColumn;
    /**
     * Not final because the try/catch in the constructor picks it: NUMBER_OF_SONGS if the cursor
     * has that column, otherwise NUMBER_OF_SONGS_FOR_ARTIST.
     */
    private int songCountColumn;

    /**
     * Read once from the "key_preference_sjis" preference, so changing the preference does not
     * affect an adapter that already exists.
     */
    private boolean sjisEnabled;

    public AlbumAdapter(Context context, int itemLayout, Cursor cursor, String allLabel, AdapterOptions loaderOptions) {
        this.allLabel = allLabel;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.itemLayout = itemLayout;
        this.cursor = cursor;
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        // getColumnIndex returns -1 for a column the cursor lacks, and these indexes are used
        // without a check.
        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
        minYearColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, and
            // that exception selects the per-artist count column.
            songCountColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
        } catch (IllegalArgumentException ex) {
            songCountColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST);
        }
        artLoader = MediaExplorerUtils.createAdapterForType(context, "audio");
        ArtworkFetcher fetcher = new ArtworkFetcher(context, "audio");
        fetcher.setSizeRatio(context, 0.1F);
        artLoader.setFetcher(fetcher);
    }

    private void setLoaderSize(int size) {
        if (artLoader != null && size > 0) {
            artLoader.setLoaderSize(size);
        }
    }

    private void loadArt(Object item, ImageView view) {
        // Does nothing when the loader, the key or the target view is null.
        if (artLoader != null && item != null && view != null) {
            artLoader.loadArt(item, view);
        }
    }

    @Override
    public int getCount() {
        // With 5 albums and an allLabel this returns 6, with the extra row first.
        if (allLabel == null) {
            return cursor.getCount();
        } else {
            return cursor.getCount() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        if (allLabel == null) {
            cursor.moveToPosition(position);
        } else {
            // For position 0 this moves the cursor to -1, before the first row, which is where the
            // "All" row points.
            cursor.moveToPosition(position - 1);
        }
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, not the album's _id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;
        View view = convertView;

        // After this shift the "All" row becomes position -1 and the real rows line up with cursor
        // rows.
        if (allLabel != null) {
            --position;
        }

        // A recycled view with no holder tag is treated like a new one. A tagged view keeps its
        // holder, but its image is cleared and its placeholder background is reset so the previous
        // album's art does not stay visible.
        if (convertView == null || convertView.getTag() == null) {
            view = inflater.inflate(itemLayout, parent, false);
            holder = new ItemHolder();
            holder.icon = (ImageView) view.findViewById(R.id.iamgeimage);
            holder.icon.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
            holder.path = String.valueOf(0);
            holder.size = (TextView) view.findViewById(R.id.imagesize);
            holder.title = (TextView) view.findViewById(R.id.imagetitle);
            holder.dateTime = (TextView) view.findViewById(R.id.imagedatetime);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
            holder.icon.setImageDrawable(null);
            holder.icon.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
        }

        // Styles are applied again on every bind, so recycled rows pick up the current style: 0
        // for the title and 1 for the two secondary lines.
        MediaExplorerUtils.applyTextStyle(context, holder.title, 0);
        MediaExplorerUtils.applyTextStyle(context, holder.size, 1);
        MediaExplorerUtils.applyTextStyle(context, holder.dateTime, 1);

        // Only the "All" row reaches this branch, because position is below zero only after the
        // shift when allLabel is set.
        if (position < 0) {
            holder.path = String.valueOf(position);
            if (!sjisEnabled) {
                holder.title.setText("All " + allLabel);
            } else {
                holder.title.setText("All " + MediaExplorerUtils.normalizeEncoding(allLabel));
            }
            holder.size.setText(null);
            holder.dateTime.setText(null);
            // The icon is hidden here, and the other branch sets it back to VISIBLE so a recycled
            // "All" row does not keep a hidden icon.
            holder.icon.setVisibility(View.GONE);
        } else {
            cursor.moveToPosition(position);
            // The album's _id string becomes the key for the art request below.
            holder.path = cursor.getString(idColumn);
            if (!sjisEnabled) {
                holder.title.setText(cursor.getString(albumColumn));
            } else {
                holder.title.setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(albumColumn)));
            }
            holder.icon.setVisibility(View.VISIBLE);
            holder.size.setText(context.getString(R.string.songs_count, cursor.getInt(songCountColumn)));
            long year = cursor.getLong(minYearColumn);
            // A first year of 0 leaves the date line empty rather than showing "0".
            holder.dateTime.setText(year == 0 ? null : String.valueOf(year));

            if (holder.path != null) {
                // The no-image resource is shown while the art loads; the art keeps the size set
                // in the constructor.
                artLoader.setDefaultImageRes(MediaExplorerUtils.getNoImageThumbnailRes(context));
                loadArt(holder.path, holder.icon);
            }
        }
        return view;
    }

}
