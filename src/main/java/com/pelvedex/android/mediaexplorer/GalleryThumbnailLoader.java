package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvedex.android.mediaexplorer.adapter.ItemHolder;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads media-store thumbnails by media id through ThumbnailLoader2 into list rows; the drawable
 * is kept in the shared cache under the row's path and this loader's type.
 */
public class GalleryThumbnailLoader {
    private final Context context;
    private final int type;
    private final PriorityThreadPool executor = new PriorityThreadPool(2, 2, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
    // Loads not yet delivered, by path; touched on the main thread only.
    private final HashMap<String, ThumbnailLoader2> tasks = new HashMap<String, ThumbnailLoader2>();

    public GalleryThumbnailLoader(Context context, int type) {
        this.context = context;
        this.type = type;
        // Nothing shuts this loader down, so its threads end when idle.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Shows the thumbnail of mediaId in holder.icon once loaded, if the row still shows the path
     * it had when asked.
     */
    public void load(long mediaId, final ItemHolder holder) {
        // Rows are reused for other files, so the path is captured now and compared again on
        // delivery. A late result for an old path is dropped.
        final String key = holder.path;
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                tasks.remove(key);
                // The result is read from the shared cache, not from the message. If nothing is
                // cached under this key and type, the icon stays as it is.
                Drawable drawable = MediaQueryHelper.getInstance().getCachedDrawable(key, type);
                if (drawable != null && key.equals(holder.path)) {
                    holder.icon.setImageDrawable(drawable);
                }
            }
        };
        ThumbnailLoader2 task = new ThumbnailLoader2(context, key, mediaId, handler, type);
        // A second load of the same path replaces the entry, so cancel reaches only the latest
        // task.
        tasks.put(key, task);
        executor.execute(task);
    }

    public void cancel(String key) {
        ThumbnailLoader2 task = tasks.remove(key);
        if (task != null) {
            // remove only drops a task that is still queued. Clearing the handler keeps a running
            // or finished task's result from reaching the row.
            executor.remove(task);
            task.handler.removeCallbacksAndMessages(null);
        }
    }
}
