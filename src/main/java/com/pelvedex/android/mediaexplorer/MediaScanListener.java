package com.pelvedex.android.mediaexplorer;

import android.net.Uri;

/**
 * Told when the media scan of one path has ended; uri is the path's MediaStore row, or null.
 */
public interface MediaScanListener {
    /**
     * When delivered through ModernThumbnailLoader, this always runs on the main thread.
     */
    void onScanCompleted(String path, Uri uri);
}
