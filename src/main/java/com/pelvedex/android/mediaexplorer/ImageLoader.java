/*
 * Loads album-art thumbnails for list rows on a thread pool and cancels the work for rows whose
 * ImageView is reused. loadImage serves a BitmapCache hit directly. On a miss it queues a LoadTask
 * keyed by the ImageView's hash code in pendingTasks, and that task stores the bitmap in the cache
 * and signals a Handler that sets it on the view. cancelLoad uses the same key to silence the
 * handler and pull the task from the executor.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.ItemHolder;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//スレッドプールとコレクションにタスクを入れることでタスクのキャンセルを行う。
public class ImageLoader{

	private PriorityThreadPool executor;
	private MediaQueryHelper cache = MediaQueryHelper.getInstance();
	private HashMap<Integer, LoadTask> pendingTasks;
	private Context context;
	//スレッド数
	private int threadCount = 0;
	private int maxWidth=100;
	private int maxHeight=100;

	public ImageLoader(Context context){

		// Tablets allow up to 10 threads and other devices 3, while the first constructor argument
		// is 3 in both cases.
		if( MediaExplorerSetting.getPrefBoolean(context, "ley_device_is_tablet", false))
		{
			threadCount=10;
		}else{
			threadCount=3;
		}
		
		this.context = context;
		// Tasks wait in a 30-slot queue, and the rejection handler passed is DiscardOldestPolicy.
		executor = new PriorityThreadPool(3, threadCount, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(30),
				new ThreadPoolExecutor.DiscardOldestPolicy() );
		pendingTasks = new HashMap<Integer, LoadTask>(10);
	}

	public void shutdown(){

		if(executor!=null){
			executor.shutdownNow();
		}

		if (pendingTasks != null)
		{
			pendingTasks.clear();
		}
		// Also clears state on the shared MediaQueryHelper singleton, which other users of that
		// helper see.
		cache.clearConditions();
	}

	public void setImageSize(int size){

		maxWidth=size;
		maxHeight=size;
	}

	public void cancelLoad( ImageView imageView){

		synchronized (pendingTasks) {

			// Keys are view hash codes, so a recycled row's newer task replaces the older entry
			// for the same view.
			int id = imageView.hashCode();
			LoadTask task = pendingTasks.get(id);
			if( task != null){
				// cancel stops the handler from delivering. remove drops the task only if it is
				// still queued, so a running task still finishes and fills the cache.
				task.cancel();
				executor.remove(task);
			}
		}
	}

	public void loadImage(final String path, final ItemHolder holder, final BitmapCache bitmapCache){
		
		if(bitmapCache.contains(path))
		{
			if(holder.imageView != null)
			{
				holder.imageView.setImageBitmap(bitmapCache.get(path));
			}
		}else{
			// A Handler built without a Looper binds to the calling thread's looper, so loadImage
			// must run on a thread that has one, such as the UI thread.
			Handler handler = new Handler()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void handleMessage(Message msg)
				{
					if(holder.imageView != null)
					{
						holder.imageView.setImageBitmap(bitmapCache.get(path));
						holder.imageView.setBackgroundResource(MediaExplorerUtils.getNoImageThumbnailRes(context));
					}
				}
			};

			LoadTask task = new LoadTask(context, path, handler, holder.imageView.hashCode(), bitmapCache);
			pendingTasks.put(holder.imageView.hashCode(), task);
			executor.execute(task);
		}
	}

	private class LoadTask implements Runnable
	{
		private Handler handler;
		private String path;
		/**
		 * The size is captured when the task is built, so a later setImageSize call does not
		 * change tasks already queued.
		 */
		private int maxWidth=ImageLoader.this.maxWidth;
		private int maxHeight=ImageLoader.this.maxHeight;
		private int viewId=0;
		private boolean cancelled = false;
		private final BitmapCache bitmapCache;

		public LoadTask(Context context, String path, Handler handler, int viewId, BitmapCache bitmapCache)
		{
			ImageLoader.this.context = context;
			this.path = path;
			this.handler = handler;
			this.viewId = viewId;
			this.bitmapCache = bitmapCache;
		}

		public void cancel()
		{
			handler.removeCallbacksAndMessages(null);
			cancelled = true;
		}

		@Override
		public boolean equals(Object o) {
			if(o!=null && o instanceof LoadTask){
				LoadTask task=(LoadTask)o;
				// Equality and hash code depend only on the view id, so two tasks for one view are
				// treated as the same task.
				return viewId==task.viewId;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return 31 + viewId;
		}

		@Override
		public void run()
		{
			//アルバムアートを取得
			BitmapDrawable drawable = MediaExplorerUtils.loadAlbumArt(context, path, maxWidth, maxHeight);

			//取得画像がnullでない場合、メモリキャッシュに保存する
			if(drawable != null){
				// The cache is filled even after cancellation, so a later request for the path is
				// served from the cache.
				bitmapCache.put(path, drawable.getBitmap());
			}

			//キャンセルされてなければメッセージを送る
			if(false == cancelled){
				handler.sendEmptyMessage(0);
			}

			synchronized (pendingTasks) {
				// A newer task for the same view stays in the map.
				if (pendingTasks.get(viewId) == this) {
					pendingTasks.remove(viewId);
				}
			}
		}
	}
}
