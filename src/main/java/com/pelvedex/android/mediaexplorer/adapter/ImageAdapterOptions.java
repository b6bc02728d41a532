package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;

import com.pelvedex.android.mediaexplorer.artwork.fetcher.ArtworkFetcher;

/**
 * Loads a small copy of the image, keyed by its file path.
 */
public class ImageAdapterOptions extends AdapterOptions {
    public ImageAdapterOptions(Context context) {
        super(context);
        // Unlike the audio options, no loader size is set here.
        setFetcher(new ArtworkFetcher(context, "image"));
    }
}
