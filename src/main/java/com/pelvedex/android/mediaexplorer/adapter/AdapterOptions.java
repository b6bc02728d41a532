/*
 * Loads list thumbnails off the main thread and hands each result back to the view that asked for
 * it. loadArt cancels the view's previous task, serves a memory-cache hit at once, and otherwise
 * queues a LoadTask. The task waits on pauseLock while loading is paused or the list scrolls,
 * fetches through the ArtworkFetcher it was created with, caches the bitmap and posts it to the
 * main thread. Whether the result is shown depends on viewTasks: only the task still mapped to the
 * view may set the image.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.pelvedex.android.mediaexplorer.PriorityThreadPool;
import com.pelvedex.android.mediaexplorer.artwork.fetcher.ArtworkFetcher;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads list thumbnails in the background through its ArtworkFetcher and keeps them in a memory
 * cache. A view asked for again gets only its latest request; loading waits while the list is
 * paused or flinging.
 */
public class AdapterOptions {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The work queue is an unbounded LinkedBlockingQueue, so requests pile up there and
     * stopLoading can drop them all at once.
     */
    private final PriorityThreadPool executor = new PriorityThreadPool(2, 2, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * The budget is an eighth of the heap limit in bytes, capped to int range. For example, a 256
     * MB heap gives a cache of about 32 MB.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are weighed by pixel bytes, so the limit above is in bytes and not a count
            // of bitmaps.
            return value.getByteCount();
        }
    };
    // Touched on the main thread only.
    private final Map<ImageView, LoadTask> viewTasks = new WeakHashMap<ImageView, LoadTask>();
    /**
     * Guards paused and scrolling; tasks wait on it and every setter wakes them to check again.
     */
    private final Object pauseLock = new Object();
    private boolean paused = false;
    private boolean scrolling = false;
    /**
     * Volatile because loadArt reads it when creating tasks; a task keeps the fetcher it was
     * given, so replacing the fetcher affects only later requests.
     */
    private volatile ArtworkFetcher fetcher;
    private int defaultImageRes = 0;

    public AdapterOptions(Context context) {
        // Idle loader threads end, so a discarded options object leaves none behind.
        executor.allowCoreThreadTimeOut(true);
    }

    public void setFetcher(ArtworkFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public void setLoaderSize(int size) {
        if (fetcher != null) {
            fetcher.setSize(size);
        }
    }

    public void setDefaultImageRes(int resId) {
        defaultImageRes = resId;
    }

    /**
     * A null item gives the key "null". The old task is cancelled before the cache check, so a
     * late result from it cannot overwrite a cache hit on a reused row.
     */
    public void loadArt(Object item, ImageView imageView) {
        String key = String.valueOf(item);
        LoadTask previous = viewTasks.remove(imageView);
        if (previous != null) {
            previous.cancelled = true;
        }
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (defaultImageRes != 0) {
            imageView.setImageResource(defaultImageRes);
        }
        // With no fetcher, or after shutdown, the view keeps only the placeholder and no task is
        // recorded.
        if (fetcher == null || executor.isShutdown()) {
            return;
        }
        LoadTask task = new LoadTask(key, imageView, fetcher);
        viewTasks.put(imageView, task);
        executor.execute(task);
    }

    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            // notifyAll wakes every waiting task, and each one checks both flags again before it
            // loads.
            pauseLock.notifyAll();
        }
    }

    /**
     * Holds loading back while the list flings.
     */
    public void setScrolling(boolean scrolling) {
        synchronized (pauseLock) {
            this.scrolling = scrolling;
            pauseLock.notifyAll();
        }
    }

    /**
     * Drops every load not yet delivered.
     */
    public void stopLoading() {
        // Cancelling first makes any task already running drop its result when it posts back.
        for (LoadTask task : new ArrayList<LoadTask>(viewTasks.values())) {
            task.cancelled = true;
        }
        viewTasks.clear();
        // Queued tasks are removed before they run; the notifyAll below wakes tasks held at the
        // pause so they see cancelled and return.
        executor.getQueue().clear();
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    public void shutdown() {
        // Cancels first, so nothing from a stopped load is shown after shutdown.
        stopLoading();
        executor.shutdownNow();
        memoryCache.evictAll();
    }

    private class LoadTask implements Runnable {
        private final String key;
        private final ImageView imageView;
        private final ArtworkFetcher taskFetcher;
        volatile boolean cancelled = false;

        LoadTask(String key, ImageView imageView, ArtworkFetcher taskFetcher) {
            this.key = key;
            this.imageView = imageView;
            this.taskFetcher = taskFetcher;
        }

        @Override
        public void run() {
            synchronized (pauseLock) {
                // The condition is rechecked after every wake. The loop also ends once the pool is
                // shut down, so a paused list never blocks shutdown.
                while ((paused || scrolling) && !cancelled && !executor.isShutdown()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the task without loading anything.
                        return;
                    }
                }
            }
            if (cancelled) {
                return;
            }
            // The fetch runs outside the lock, so other tasks and the pause setters are not held
            // up by slow decoding.
            final Bitmap bitmap = taskFetcher.fetch(key);
            if (bitmap != null) {
                // The bitmap is cached even if the task was cancelled meanwhile, so the next
                // request for the key is a hit.
                memoryCache.put(key, bitmap);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A newer request for the same view replaces the map entry, so this result is
                    // dropped even when it was not cancelled.
                    if (cancelled || viewTasks.get(imageView) != LoadTask.this) {
                        return;
                    }
                    viewTasks.remove(imageView);
                    // A null result leaves the placeholder in place.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
