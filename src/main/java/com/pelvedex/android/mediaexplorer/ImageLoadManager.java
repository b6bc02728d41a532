/*
 * Decodes bitmaps so that one thread can cancel another thread's decodes. Each thread has a status
 * held in a weak map, so the entry can go once its thread is gone. cancel sets the thread's flag
 * and, when a decode is running, asks its options to stop. decodeFileDescriptor refuses to start
 * while the flag is set, and submit clears it.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.util.WeakHashMap;

/**
 * Decodes bitmaps so that the decodes of one thread can be cancelled from another: cancel marks
 * the thread and stops its running decode, submit allows the thread to decode again.
 */
public class ImageLoadManager {
	private static ImageLoadManager instance;

	private static class ThreadStatus {
		boolean cancelled;
		BitmapFactory.Options options;
	}

	private final WeakHashMap<Thread, ThreadStatus> threads = new WeakHashMap<Thread, ThreadStatus>();

	public static synchronized ImageLoadManager getInstance() {
		if (instance == null) {
			instance = new ImageLoadManager();
		}
		return instance;
	}

	private ThreadStatus getStatus(Thread t) {
		ThreadStatus status = threads.get(t);
		if (status == null) {
			status = new ThreadStatus();
			threads.put(t, status);
		}
		return status;
	}

	public synchronized void submit(Thread t) {
		getStatus(t).cancelled = false;
	}

	/**
	 * Cancelling a thread not seen before creates its status, so its first decode is refused until
	 * submit.
	 */
	public synchronized void cancel(Thread t, ContentResolver cr) {
		ThreadStatus status = getStatus(t);
		status.cancelled = true;
		if (status.options != null) {
			status.options.requestCancelDecode();
		}
	}

	public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options) {
		ThreadStatus status;
		synchronized (this) {
			status = getStatus(Thread.currentThread());
			if (status.cancelled) {
				options.requestCancelDecode();
				return null;
			}
			// Kept so a cancel from another thread during the decode reaches these options;
			// cleared in finally so a later cancel never touches options no longer in use.
			status.options = options;
		}
		try {
			return BitmapFactory.decodeFileDescriptor(fd, null, options);
		} finally {
			synchronized (this) {
				status.options = null;
			}
		}
	}
}
