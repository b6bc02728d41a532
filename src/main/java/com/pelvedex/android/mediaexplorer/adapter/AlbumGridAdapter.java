/*
 * Shows albums from a media cursor in a grid. It uses the same cursor mapping and the same
 * optional leading "All" row as the list adapter. Art comes from an ImageLoader together with a
 * BitmapCache keyed by the album's _id string. A cache hit is shown at once, and a miss is handed
 * to the loader with the cell's holder and the cache. Recycled cells cancel their pending load
 * before they are rebound. The owner calls release() when the grid is no longer used, which shuts
 * the loader down and empties the cache.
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

import com.pelvedex.android.mediaexplorer.BitmapCache;
import com.pelvedex.android.mediaexplorer.ImageLoader;
import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

public class AlbumGridAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected Context context;
    protected int itemLayout;
    protected Cursor cursor;
    /**
     * When non-null, position 0 is the "All" row and position p maps to cursor row p - 1.
     */
    private String allLabel;

    private final int idColumn;
    private final int albumColumn;
    private final int minYearColumn;
    private int songCountColumn;

    private boolean sjisEnabled;
    private ImageLoader imageLoader;

    /**
     * Keyed by holder.path, the album's _id. getView reads it, and the ImageLoader is given it on
     * each cache miss.
     */
    private final BitmapCache bitmapCache = new BitmapCache();

    public AlbumGridAdapter(Context context, int itemLayout, Cursor cursor, String allLabel) {
        this.allLabel = allLabel;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.itemLayout = itemLayout;
        this.cursor = cursor;
        imageLoader = new ImageLoader(context);
        // The requested image size is 150 sp converted to pixels for this context.
        imageLoader.setImageSize(MediaExplorerUtils.spToPixels(this.context, 150));

        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
        minYearColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
        try {
            songCountColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
        } catch (IllegalArgumentException ex) {
            // This fallback runs when the cursor has no NUMBER_OF_SONGS column.
            songCountColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS_FOR_ARTIST);
        }
    }

    /**
     * Stops the loader and clears cached bitmaps. Call it when the adapter is no longer needed.
     */
    public void release() {
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
    }

    @Override
    public int getCount() {
        if (allLabel == null) {
            return cursor.getCount();
        } else {
            // One extra row when an "All" label is set, for example 6 for 5 albums.
            return cursor.getCount() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        if (allLabel == null) {
            cursor.moveToPosition(position);
        } else {
            // Position 0 moves the cursor to -1, before the first row, for the "All" row.
            cursor.moveToPosition(position - 1);
        }
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, not the album _id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;
        View view = convertView;

        if (allLabel != null) {
            --position;
        }

        if (convertView == null || convertView.getTag() == null) {
            view = inflater.inflate(itemLayout, parent, false);
            holder = new ItemHolder();
            // Both holder fields point at the same ImageView, so code that uses either one reaches
            // the cell's image.
            holder.icon = holder.imageView = (ImageView) view.findViewById(R.id.iamgeimage);
            holder.icon.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
            holder.path = String.valueOf(0);
            holder.size = (TextView) view.findViewById(R.id.imagesize);
            holder.title = (TextView) view.findViewById(R.id.imagetitle);
            holder.dateTime = (TextView) view.findViewById(R.id.imagedatetime);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
            // The pending load for this ImageView is cancelled before the view is reused, so a
            // late result for the previous album cannot land in the rebound cell.
            imageLoader.cancelLoad(holder.icon);
            holder.icon.setImageDrawable(null);
            holder.icon.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
        }

        MediaExplorerUtils.applyTextStyle(context, holder.title, 0);
        MediaExplorerUtils.applyTextStyle(context, holder.size, 1);
        MediaExplorerUtils.applyTextStyle(context, holder.dateTime, 1);

        // Reached only for the "All" row, which becomes position -1 after the shift.
        if (position < 0) {
            holder.path = String.valueOf(position);
            if (!sjisEnabled) {
                holder.title.setText("All " + allLabel);
            } else {
                holder.title.setText("All " + MediaExplorerUtils.normalizeEncoding(allLabel));
            }
            holder.size.setText(null);
            holder.dateTime.setText(null);
            // Hidden here; the album branch makes the icon visible again on recycled cells.
            holder.icon.setVisibility(View.GONE);
        } else {
            cursor.moveToPosition(position);
            holder.path = cursor.getString(idColumn);
            if (!sjisEnabled) {
                holder.title.setText(cursor.getString(albumColumn));
            } else {
                holder.title.setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(albumColumn)));
            }
            holder.icon.setVisibility(View.VISIBLE);
            holder.size.setText(context.getString(R.string.songs_count, cursor.getInt(songCountColumn)));
            String year = null;
            // A year of 0 leaves year as null, so the date line is cleared.
            long yearValue = cursor.getLong(minYearColumn);
            if (yearValue != 0) {
                year = String.valueOf(yearValue);
            }
            holder.dateTime.setText(year);

            // A cache hit sets the bitmap at once. A miss goes to the loader, which receives the
            // holder and the cache.
            if (bitmapCache.contains(holder.path)) {
                holder.icon.setImageBitmap(bitmapCache.get(holder.path));
            } else {
                imageLoader.loadImage(holder.path, holder, bitmapCache);
            }
        }
        return view;
    }

}
