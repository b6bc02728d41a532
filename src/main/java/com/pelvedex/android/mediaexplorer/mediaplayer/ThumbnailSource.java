package com.pelvedex.android.mediaexplorer.mediaplayer;

import com.pelvedex.android.mediaexplorer.RotatableBitmap;

/**
 * Callback contract for ThumbnailLoader; every position and offset pair it receives is the request
 * position plus one entry of getPreloadIndexes.
 */
interface ThumbnailSource {
    //
    // Returns the offsets, relative to the position, of the items to load.
    //
    int[] getPreloadIndexes();

    //
    // Returns the preferred size for the screennail.
    //
    int getImageSize(int position, int offset);

    //
    // Returns whether we need the thumbnail image.
    //
    boolean needsThumbnail(int position, int offset);

    //
    // Returns whether we need the full resolution image.
    //
    boolean needsFullImage(int position, int offset);

    //
    // Called when an image has been loaded.
    //
    void onImageLoaded(int position, int offset, RotatableBitmap image,
                       boolean isThumbnail);

    //
    // Called when all the loading jobs for a position is done.
    //
    public void onFinished();
}
