package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

import java.io.File;

/**
 * Scans one file through a scanner connection (MediaExplorerUtils.MediaScanClient: connect, scan,
 * disconnect) and then hands the result to the listener on the main thread.
 */
class LegacyThumbnailLoader extends MediaExplorerUtils.MediaScanClient {
    private MediaScanListener listener;

    /**
     * The listener is called on the main thread, so it may update views. It must not be null, or
     * the posted call fails.
     */
    LegacyThumbnailLoader(Context context, String path, String mime, MediaScanListener listener) {
        super(context, new File(path));
        this.listener = listener;
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        super.onScanCompleted(path, uri);
        // Posted to the main thread, which is still in the constructor when a fast scan ends, so
        // the listener is set by the time this runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onScanCompleted(path, uri);
            }
        });
    }
}
