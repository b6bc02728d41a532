package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;

import com.pelvedex.android.mediaexplorer.artwork.fetcher.ArtworkFetcher;

/**
 * Loads album art, keyed by album id, at the given size.
 */
public class AudioAdapterOptions extends AdapterOptions {
    public AudioAdapterOptions(Context context, int size) {
        super(context);
        setFetcher(new ArtworkFetcher(context, "audio"));
        // The fetcher must be set first; setLoaderSize does nothing without one.
        setLoaderSize(size);
    }
}
