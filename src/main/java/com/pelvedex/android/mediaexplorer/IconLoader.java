/*
 * Serves two separate roles chosen by constructor. The (Context, int) constructor sets up
 * asynchronous thumbnail loads: each ImageFetchTask runs on a two-thread low-priority pool and
 * posts its drawable to a main-looper Handler, which sets it on the row if the row still shows
 * that path. The (Context, int, int) constructor instead picks an IconProvider by kind for a
 * static icon that getIconDrawable returns. Loading uses executor and tasks, while the icon path
 * uses provider, so getIconDrawable needs the second constructor.
 */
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

public class IconLoader {
    private IconProvider provider;
    private Context context;
    private int targetId;
    private PriorityThreadPool executor;
    // Loads not yet delivered, by file path; touched on the main thread only.
    private final HashMap<String, ImageFetchTask> tasks = new HashMap<String, ImageFetchTask>();

    /**
     * Loads small copies of image files into list rows, keyed by path; targetId tags them in the
     * shared drawable cache.
     */
    public IconLoader(Context context, int targetId) {
        this.context = context;
        this.targetId = targetId;
        // Core and maximum size are both 2, so at most two loads run at once and the rest wait in
        // the unbounded queue.
        executor = new PriorityThreadPool(2, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        // Lets even the two core threads end after 5 idle seconds.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Shows the image at path in holder.icon once loaded, if the row still shows that path.
     */
    public void load(final String path, final ItemHolder holder) {
        // Bound to the main looper, so the drawable is set on the UI thread whatever thread the
        // task finishes on.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                tasks.remove(path);
                // Holders are reused for other rows, so a result for a path the holder no longer
                // shows is dropped. A null result leaves the current icon in place.
                if (msg.obj != null && path.equals(holder.path)) {
                    holder.icon.setImageDrawable((Drawable) msg.obj);
                }
            }
        };
        ImageFetchTask task = new ImageFetchTask(context, path, handler, targetId);
        // A second load for the same path replaces the map entry, so cancel then reaches only the
        // newest task.
        tasks.put(path, task);
        executor.execute(task);
    }

    /**
     * executor.remove takes the task out of the queue only if it has not started yet. Clearing the
     * handler drops any result already posted.
     */
    public void cancel(String path) {
        ImageFetchTask task = tasks.remove(path);
        if (task != null) {
            executor.remove(task);
            task.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Stops every load and empties the thumbnail cache.
     */
    public void clearCache() {
        for (ImageFetchTask task : tasks.values()) {
            task.handler.removeCallbacksAndMessages(null);
        }
        tasks.clear();
        // After shutdownNow the executor accepts no work, so tasks passed to load later on this
        // object are not run.
        executor.shutdownNow();
        MediaQueryHelper.getInstance().clearThumbnailCache();
    }

    IconLoader(Context context, int colorSchemeId, int kind) {
        IconProvider provider = null;
        this.context = context;
        // Kinds are 0 audio, 1 video, 2 image, 8 directory and 9 none; any other kind leaves
        // provider null. An unsupported colorSchemeId throws IllegalStateException from the
        // provider constructor.
        switch (kind) {
        case 0:
            provider = new AudioIconProvider(colorSchemeId);
            break;
        case 2:
            provider = new ImageIconProvider(colorSchemeId);
            break;
        case 1:
            provider = new VideoIconProvider(colorSchemeId);
            break;
        case 8:
            provider = new DirectoryIconProvider(colorSchemeId);
            break;
        case 9:
            provider = new NoneIconProvider(colorSchemeId);
            break;
        default:
            break;
        }
        this.provider = provider;
    }

    /**
     * Needs a provider from the kind constructor. It resolves the provider's drawable id through
     * the context's resources.
     */
    public Drawable getIconDrawable() {
        int iconId = provider.getIconResId();
        return context.getResources().getDrawable(iconId);
    }
}
