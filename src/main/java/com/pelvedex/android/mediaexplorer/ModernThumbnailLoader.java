package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans one file with the platform's one-call scan (API 8 on) and hands the result to the
 * listener on the main thread; the scanner calls back on its own thread.
 */
class ModernThumbnailLoader implements MediaScannerConnection.OnScanCompletedListener {
    private final MediaScanListener listener;
    /**
     * Bound to the main looper, so the listener runs on the UI thread whichever thread built this
     * object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    ModernThumbnailLoader(Context context, String path, String mime, MediaScanListener listener) {
        this.listener = listener;
        MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mime }, this);
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        // Posted rather than called directly, because the scanner calls back on its own thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onScanCompleted(path, uri);
            }
        });
    }
}
