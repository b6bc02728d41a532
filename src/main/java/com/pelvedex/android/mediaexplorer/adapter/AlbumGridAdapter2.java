/*
 * Binds album rows from a cursor into grid cells that show the album name and its cover art. The
 * constructor looks up the "_id" and "album" column indexes once and reads the encoding preference
 * once, so both hold for the adapter's lifetime. newView stores an ItemHolder as each view's tag.
 * bindView reads it back, cancels any load still pending on the recycled image view, then takes
 * the cover from this adapter's BitmapCache or hands the album id and the cache to ImageLoader.
 * release() shuts the loader down and empties the cache.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.pelvedex.android.mediaexplorer.BitmapCache;
import com.pelvedex.android.mediaexplorer.ImageLoader;
import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

public class AlbumGridAdapter2 extends MediaBaseAdapter {
    private int albumIndex;
    /**
     * Keyed by the album id string and passed to the loader, so covers it loads are found here on
     * later binds.
     */
    private final BitmapCache bitmapCache = new BitmapCache();
    private ImageLoader imageLoader;
    private int idIndex;
    private boolean sjisEnabled;

    public AlbumGridAdapter2(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
        imageLoader = new ImageLoader(context);
        // Thumbnails are requested at 150 sp converted to pixels for this device.
        imageLoader.setImageSize(MediaExplorerUtils.spToPixels(context, 150));
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        idIndex = cursor.getColumnIndex("_id");
        albumIndex = cursor.getColumnIndex("album");
    }

    public void release() {
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ItemHolder itemHolder = (ItemHolder) view.getTag();
        // Without this, a load started for the row this view showed before could finish late and
        // put the wrong cover here.
        imageLoader.cancelLoad(itemHolder.imageView);
        // Clearing lets the no-image background set in newView show until the new cover arrives.
        itemHolder.imageView.setImageDrawable(null);
        itemHolder.key = cursor.getString(idIndex);
        if (!sjisEnabled) {
            itemHolder.titleView.setText(cursor.getString(albumIndex));
        } else {
            itemHolder.titleView.setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(albumIndex)));
        }

        // A cache hit sets the bitmap at once and skips the loader entirely.
        if (bitmapCache.contains(itemHolder.key)) {
            itemHolder.imageView.setImageBitmap(bitmapCache.get(itemHolder.key));
        } else {
            imageLoader.loadImage(itemHolder.key, itemHolder, bitmapCache);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.imageView = newView.findViewById(R.id.image_albumart);
        itemHolder.imageView.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
        itemHolder.titleView = newView.findViewById(R.id.text_albumname);
        itemHolder.secretView = newView.findViewById(R.id.image_secret);
        itemHolder.secretView.setVisibility(View.GONE);
        newView.setTag(itemHolder);
        return newView;
    }
}
