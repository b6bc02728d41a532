package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

/**
 * Picks a thumbnail loader by platform level; the loader is created for its side effects and no
 * reference is kept.
 */
public class ThumbnailLoaderFactory {
    ThumbnailLoaderFactory(Context context, String path, String mime, MediaScanListener listener) {
        // Context, a non-empty path and a listener are required; mime may be null or empty.
        if (context == null || TextUtils.isEmpty(path) || listener == null) {
            throw new IllegalStateException();
        }

        if (MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
            new ModernThumbnailLoader(context, path, mime, listener);
        } else {
            new LegacyThumbnailLoader(context, path, mime, listener);
        }
    }
}
