package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;

import com.pelvedex.android.mediaexplorer.artwork.fetcher.ArtworkFetcher;

/**
 * Loads a frame of the video, keyed by its file path.
 */
public class VideoAdapterOptions extends AdapterOptions {
    public VideoAdapterOptions(Context context) {
        super(context);
        // Unlike the audio options, no loader size is set here.
        setFetcher(new ArtworkFetcher(context, "video"));
    }
}
