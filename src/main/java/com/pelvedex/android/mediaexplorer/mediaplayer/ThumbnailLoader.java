/*
 * Loads images in the background for the items around a position in a MediaItemCollection: first
 * thumbnails, then full images, for the offsets a ThumbnailSource asks for. Each result is wrapped
 * in a Runnable and added to a TaskQueue. One worker thread waits on this object's monitor.
 * startLoading cancels the current run, waits until the worker is parked, stores the new request,
 * increments generation and wakes the worker. Queued results remember the generation they were
 * made under, so results from an older request are recycled instead of delivered. shutdown ends
 * the worker, after which the other calls fail their assertion.
 */
package com.pelvedex.android.mediaexplorer.mediaplayer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Process;

import com.pelvedex.android.mediaexplorer.ImageLoadManager;
import com.pelvedex.android.mediaexplorer.MediaItem;
import com.pelvedex.android.mediaexplorer.MediaItemCollection;
import com.pelvedex.android.mediaexplorer.RotatableBitmap;

class ThumbnailLoader {
    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    private MediaItemCollection items;
    private ThumbnailSource source;
    /**
     * -1 means there is no request to run. The worker sets it back to -1 after each run, so a new
     * startLoading is needed before it loads again.
     */
    private int position = -1;
    private TaskQueue queue;
    /**
     * Set by cancelLoading and checked before each step in loadAll, so a run stops at the next
     * check.
     */
    private volatile boolean idle = true;
    private volatile Thread worker;
    /**
     * Incremented by each startLoading. Tasks compare their own copy with it, so tasks made before
     * the latest request are stale.
     */
    private int generation;
    /**
     * True only while the worker is parked in its wait loop; awaitReady waits for this.
     */
    private boolean waiting = false;
    private boolean stopped = false;
    private ContentResolver resolver;

    public ThumbnailLoader(ContentResolver resolver) {
        this.resolver = resolver;
        worker = new Thread(new LoadWorker());
        worker.setName("ImageGettter");
        worker.start();
    }

    /**
     * wait() releases the monitor, which lets the worker finish its run. For example, if the
     * worker is inside loadAll, the cancel makes loadAll return at its next idle check. The worker
     * then resets position, sets waiting, calls notify, and this loop ends.
     */
    private synchronized void awaitReady() {
        cancelLoading();

        while (!waiting) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized void cancelLoading() {
        // Fails with AssertionError after shutdown has set worker to null.
        assertTrue(worker != null);
        idle = true;
        // Also passes the cancel for the worker thread to ImageLoadManager, together with the
        // resolver.
        ImageLoadManager.getInstance().cancel(worker, resolver);
    }

    public synchronized void startLoading(int position, ThumbnailSource source, MediaItemCollection items, TaskQueue queue) {
        // Returns only once the worker is parked, so the fields below are never changed during a
        // run.
        awaitReady();
        this.position = position;
        this.source = source;
        this.items = items;
        this.queue = queue;
        // Any task already queued for an earlier request now holds an older generation and will
        // not be delivered.
        generation++;
        idle = false;
        ImageLoadManager.getInstance().submit(worker);
        // Wakes the worker. If the position given is -1, the worker stays parked.
        this.notify();
    }

    /**
     * stopped is set while holding the monitor, but join runs outside it. The parked worker has to
     * take the monitor back to return from wait() and exit, so joining while holding it would
     * block both threads.
     */
    public void shutdown() {
        synchronized (this) {
            awaitReady();
            stopped = true;
            this.notify();
        }
        try {
            worker.join();
        } catch (InterruptedException e) {
        }
        worker = null;
    }

    private class LoadWorker implements Runnable {
        private Runnable buildDoneTask(final int generation) {
            return new Runnable() {
                @Override
                public void run() {
                    // onFinished runs only if no newer request has started since this task was
                    // made.
                    if (generation == ThumbnailLoader.this.generation) {
                        source.onFinished();
                    }
                }
            };
        }

        private Runnable buildDeliverTask(final int position, final int offset,
                                          final boolean isThumbnail, final RotatableBitmap bitmap, final int generation) {
            return new Runnable() {
                @Override
                public void run() {
                    // results of an outdated request are only recycled
                    if (generation == ThumbnailLoader.this.generation) {
                        // Current results go to the source; a stale non-null bitmap is recycled
                        // instead.
                        source.onImageLoaded(position, offset, bitmap, isThumbnail);
                    } else if (bitmap != null){
                        bitmap.recycle();
                    }
                }
            };
        }

        private void loadAll() {
            // Nothing runs, and no done task is queued, until all three inputs are set.
            if (items == null || source == null || queue == null) {
                return;
            }
            final int n = items.getCount();
            // Offsets are relative to position. For example, position 10 with offsets {0, 1, -1}
            // and 11 items loads indexes 10 and 9 and skips 11, which is out of range.
            int[] indices = source.getPreloadIndexes();

            // Stage 1: load thumbnails first
            for (int i = 0; i < indices.length; i++) {
                if (idle) return;
                int offset = indices[i];
                int index = ThumbnailLoader.this.position + offset;
                if (index < 0 || index >= n) continue;
                if (!source.needsThumbnail(ThumbnailLoader.this.position, offset)) continue;
                final MediaItem item = items.getItem(index);
                if (item == null) continue;

                if (idle) return;
                // load thumbnail
                Bitmap bitmap = item.getThumbnail(false);
                // A thumbnail that finishes after a cancel is recycled and the run ends without
                // queuing it.
                if (idle && bitmap != null) {
                    bitmap.recycle();
                    return;
                }
                Runnable runner = buildDeliverTask(ThumbnailLoader.this.position,
                        offset, true, new RotatableBitmap(bitmap, item.getOrientation()), generation);
                queue.add(runner);
            }

            // Stage 2: load fullimages
            for (int i = 0; i < indices.length; i++) {
                if (idle) return;
                int offset = indices[i];
                int index = ThumbnailLoader.this.position + offset;
                if (index < 0 || index >= n) continue;
                if (!source.needsFullImage(ThumbnailLoader.this.position, offset)) continue;
                final MediaItem item = items.getItem(index);
                if (item == null) continue;

                if (idle) return;
                Bitmap bitmap = item.getImage(source.getImageSize(
                        ThumbnailLoader.this.position, offset), 3145728, false, true);
                // recycle if loading was cancelled meanwhile
                if (idle && bitmap != null) {
                    bitmap.recycle();
                    return;
                }
                RotatableBitmap image = new RotatableBitmap(bitmap, item.getOrientation());
                Runnable runner = buildDeliverTask(ThumbnailLoader.this.position,
                        offset, false, image, generation);
                queue.add(runner);
            }
            // Queued only when both stages finish without a cancel, so onFinished is skipped for
            // any cancelled run.
            queue.add(buildDoneTask(generation));
        }

        @Override
        public void run() {
            // Lowers this worker's thread priority so the loading competes less with the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                synchronized (ThumbnailLoader.this) {
                    // The worker waits while it is cancelled, stopped, or has no position. The
                    // stopped check comes first inside the loop so that shutdown can end the
                    // thread.
                    while (idle || stopped || (ThumbnailLoader.this.position == -1)) {
                        if (stopped) return;
                        // waiting plus notify tell a caller in awaitReady that the worker is
                        // parked.
                        ThumbnailLoader.this.waiting = true;
                        ThumbnailLoader.this.notify();
                        try {
                            ThumbnailLoader.this.wait();
                        } catch (InterruptedException e) {
                        }
                        ThumbnailLoader.this.waiting = false;
                    }
                }
                loadAll();
                synchronized (ThumbnailLoader.this) {
                    // Resetting position makes the worker wait for the next startLoading even
                    // though idle is still false.
                    ThumbnailLoader.this.position = -1;
                }
            }
        }
    }
}
