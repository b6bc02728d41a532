/*
 * Binds artist grid cells with a picture for each artist. On each bind it cancels the cell's
 * pending load and queries the provider for the artist's albums. The first album _id returned
 * becomes the key, which is served from the BitmapCache or loaded by the ImageLoader. Both the
 * loader and the cache belong to this adapter, so release must be called when it is discarded.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.pelvedex.android.mediaexplorer.BitmapCache;
import com.pelvedex.android.mediaexplorer.ImageLoader;
import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * Artist grid that loads the art of one of the artist's albums through its own ImageLoader and
 * BitmapCache, keyed by that album's _id (the older form of ArtistListAdapter).
 */
public class ArtistGridAdapter extends MediaBaseAdapter {
    private final BitmapCache bitmapCache = new BitmapCache();
    private final ImageLoader imageLoader;
    private final int idIndex;
    private final int artistIndex;
    private final boolean sjisEnabled;

    public ArtistGridAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
        imageLoader = new ImageLoader(context);
        // Thumbnails are requested at 150 sp converted to pixels for this display.
        imageLoader.setImageSize(MediaExplorerUtils.spToPixels(context, 150));
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        idIndex = cursor.getColumnIndex("_id");
        artistIndex = cursor.getColumnIndex("artist");
    }

    /**
     * Stops the loader and drops cached bitmaps; call when the adapter is discarded.
     */
    public void release() {
        imageLoader.shutdown();
        bitmapCache.clear();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ItemHolder itemHolder = (ItemHolder) view.getTag();
        // Cancelling before clearing stops a load started for the cell's previous artist from
        // landing on this one.
        imageLoader.cancelLoad(itemHolder.imageView);
        itemHolder.imageView.setImageDrawable(null);
        String artist = cursor.getString(artistIndex);
        itemHolder.titleView.setText(sjisEnabled ? MediaExplorerUtils.normalizeEncoding(artist) : artist);

        // The art of the artist's first album stands for the artist.
        itemHolder.key = null;
        // The albums query runs on the binding thread once per bind. With no sort order, "first"
        // means whichever row the provider returns first.
        Cursor albums = context.getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", cursor.getLong(idIndex)),
                new String[] { MediaStore.Audio.Albums._ID }, null, null, null);
        if (albums != null) {
            if (albums.moveToFirst()) {
                itemHolder.key = albums.getString(0);
            }
            albums.close();
        }
        // An artist with no album, or a failed query, keeps the empty image over the placeholder
        // background set in newView.
        if (itemHolder.key == null) {
            return;
        }
        if (bitmapCache.contains(itemHolder.key)) {
            itemHolder.imageView.setImageBitmap(bitmapCache.get(itemHolder.key));
        } else {
            // The holder goes to the loader along with the key, so it can place the result and
            // store it in bitmapCache.
            imageLoader.loadImage(itemHolder.key, itemHolder, bitmapCache);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.imageView = newView.findViewById(R.id.image_albumart);
        // The placeholder is the background, so it shows through whenever the image drawable is
        // cleared.
        itemHolder.imageView.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
        itemHolder.titleView = newView.findViewById(R.id.text_albumname);
        itemHolder.secretView = newView.findViewById(R.id.image_secret);
        itemHolder.secretView.setVisibility(View.GONE);
        newView.setTag(itemHolder);
        return newView;
    }
}
