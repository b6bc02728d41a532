/*
 * Collection holding exactly one ContentUriItem, built from a content Uri. Only position 0 and
 * that same Uri find the item, and no position or item is ever reported locked.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * @brief this collection contains only one Item.
 *
 */
public class SingleItemCollection implements MediaItemCollection {

    private MediaItem item;
    private Uri uri;

    public SingleItemCollection(ContentResolver resolver, Uri uri) {
        this.uri = uri;
        item = new ContentUriItem(this, resolver, uri);
    }

    @Override
    public int indexOf(MediaItem mediaItem) {
       // Compares by identity, so only the item this collection created matches.
       return mediaItem == item ? 0 : -1;
    }

    @Override
    public MediaItem getItem(int position) {
        return position == 0 ? item : null;
    }

    @Override
    public MediaItem findByUri(Uri contentUri) {
        // contentUri must not be null; matching uses Uri.equals.
        return contentUri.equals(uri) ? item : null;
    }

    @Override
    public boolean containsItem(MediaItem mediaItem) {
        return mediaItem == item;
    }

    @Override
    public boolean isLoadedAt(int position) {
        // Only position 0 holds an item, and it is built in the constructor, so it counts as
        // loaded from the start.
        return position == 0;
    }

    public boolean isPositionLocked(int position) {
        return false;
    }

    public boolean isItemLocked(MediaItem item) {
        return false;
    }

    /**
     * After close, lookups with non-null arguments return null, -1 or false, while getCount still
     * reports 1.
     */
    @Override
    public void close() {
        item = null;
        uri = null;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
