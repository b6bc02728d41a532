/*
 * Loads an image from an http URL or a local file path into a down-sampled bitmap and, as a
 * Runnable, delivers it to a Handler. run first checks the shared MediaQueryHelper drawable cache
 * under the URL and targetId. Only on a miss does it build the drawable with fetchDrawable, then
 * stores it and posts it as message what 1 with the drawable as obj, even when that is null.
 * fetchBitmap and fetchDrawable decode the same way. Network images are read over two fresh
 * connections, a bounds pass and then a sampled decode, while local files are decoded at a coarse
 * sample and then scaled to fit within 80 pixels.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an image if necessary and sends a message to the UI thread containing the Drawable
 */
@SuppressWarnings("deprecation")
public class ImageFetchTask implements Runnable {

	private Context context;
    private MediaQueryHelper cache = MediaQueryHelper.getInstance();
    /**
     * Forms the cache key together with url, so one URL can be cached separately per target.
     */
    private int targetId = 0;

    final String url;

    Handler handler;

    public ImageFetchTask(Context context, String url, Handler handler, int targetId) {
        this.context = context;
    	this.url = url;
        this.handler = handler;
        this.targetId = targetId;
    }

    @SuppressWarnings("resource")
	public static Bitmap fetchBitmap(Context context, String urlString) {
		InputStream is = null;
        Bitmap bitmap = null;

        try {
            if (urlString.startsWith("http://")) {
            	//get sample image(not original image)
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	is = openStream(urlString);
        		options.inPreferredConfig = Bitmap.Config.RGB_565;
            	options.inDither = false;
            	options.inSampleSize = 1;
            	// The bounds-only pass consumes the stream, so the stream is closed here and
            	// reopened for the real decode.
            	options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                int max = 800;
                // The return value is not used; the second decode reads inSampleSize from this
                // same options object.
                MediaExplorerUtils.computeSampleSize(options, max);
            	is = openStream(urlString);
        		options.inJustDecodeBounds = false;
        		bitmap = BitmapFactory.decodeStream(is, null, options);
        		is.close();
            }
            else {
            	File file = new File(urlString);
	            if(file.exists()){
	            	BitmapFactory.Options options = new BitmapFactory.Options();
	            	options.inPreferredConfig = Bitmap.Config.RGB_565;
	            	options.inDither = false;
	            	options.inJustDecodeBounds = true;
	    			BitmapFactory.decodeFile(urlString, options);

	                int max = 80;
	    			// Integer division plus one keeps the sample at least 1. For a 1000x600 file
	    			// this is max(13, 8) = 13, which the decoder rounds down to a power of two, 8,
	    			// giving 125x75.
	    			int scale = Math.max(options.outWidth/max+1, options.outHeight/max+1);
	    			options.inJustDecodeBounds = false;
	    			options.inSampleSize = scale;

	    			bitmap = BitmapFactory.decodeFile(urlString, options);
	    			if (bitmap != null)
	    			{
	    				// create thumnail
	    				float height = bitmap.getHeight();
	    				float width = bitmap.getWidth();
	    				float scaleH = max / height;
	    				float scaleW = max / width;
	    				// The smaller ratio fits the longer side to 80, and it can also enlarge a
	    				// smaller decode. For 125x75 it is min(80/75, 80/125) = 0.64, which gives
	    				// 80x48.
	    				float ratio = Math.min(scaleH, scaleW);
	    				width = (width * ratio);
	    				height = (height * ratio);
	    				Bitmap newBitmap;
	    				// Copying when the size is unchanged keeps bitmap and newBitmap distinct,
	    				// so recycling the decoded bitmap never frees the returned one.
	    				if(bitmap.getWidth() == (int)width && bitmap.getHeight() == (int)height){
	    					newBitmap = bitmap.copy(bitmap.getConfig(), true);
	    				} else {
	    					newBitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, true);
	    				}
	    				bitmap.recycle();
	    				bitmap = newBitmap;
	    			}
	            }
            }
        } catch (MalformedURLException e) {
            Logger.error("ImageDownloadThread", "fetchDrawable failed");
            return null;
        } catch (IOException e) {
            Logger.error("ImageDownloadThread", "fetchDrawable failed");
            return null;
        } catch (OutOfMemoryError e) {
            Logger.warn("ImageDownloadThread", "Out Of Memory!");
            // Only this path closes the stream; the IOException paths return without closing it.
            MediaExplorerUtils.closeQuietly(is);
            return null;
        }

		return bitmap;
	}

	/**
	 * Connect and read timeouts are both 3000 ms. A timeout surfaces as an IOException, which the
	 * callers turn into null.
	 */
	private static InputStream openStream(String urlString) throws IOException {
		URL url = new URL(urlString);
		URLConnection urlConnection = url.openConnection();
		int connectionTimeout = 3000;
		urlConnection.setConnectTimeout(connectionTimeout);
		urlConnection.setReadTimeout(connectionTimeout);
		return urlConnection.getInputStream();
	}

	/**
	 * Decodes the same way as fetchBitmap and then wraps the result with the context's resources,
	 * so the drawable takes the display density. When the local file is missing, the drawable
	 * wraps a null bitmap instead of being null.
	 */
	public static Drawable fetchDrawable(Context context, String urlString) {
		InputStream is = null;
        Drawable drawable = null;
        Bitmap bitmap = null;

        try {
            if (urlString.startsWith("http://")) {
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	is = openStream(urlString);
        		options.inPreferredConfig = Bitmap.Config.RGB_565;
            	options.inDither = false;
            	options.inSampleSize = 1;
            	options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                int max = 800;
                MediaExplorerUtils.computeSampleSize(options, max);
            	is = openStream(urlString);
        		options.inJustDecodeBounds = false;
        		bitmap = BitmapFactory.decodeStream(is, null, options);
        		is.close();
            }
            else {
            	File file = new File(urlString);
                if(file.exists()){
                	BitmapFactory.Options options = new BitmapFactory.Options();
                	options.inPreferredConfig = Bitmap.Config.RGB_565;
                	options.inDither = false;
                	options.inJustDecodeBounds = true;
        			BitmapFactory.decodeFile(urlString, options);

                    int max = 80;
        			int scale = Math.max(options.outWidth/max+1, options.outHeight/max+1);
        			options.inJustDecodeBounds = false;
        			options.inSampleSize = scale;

        			bitmap = BitmapFactory.decodeFile(urlString, options);
        			if (bitmap != null)
        			{
        				// create thumnail
        				float height = bitmap.getHeight();
        				float width = bitmap.getWidth();
        				float scaleH = max / height;
        				float scaleW = max / width;
        				float ratio = Math.min(scaleH, scaleW);
        				width = (width * ratio);
        				height = (height * ratio);
        				Bitmap newBitmap;
        				if(bitmap.getWidth() == (int)width && bitmap.getHeight() == (int)height){
        					newBitmap = bitmap.copy(bitmap.getConfig(), true);
        				} else {
        					newBitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, true);
        				}
        				bitmap.recycle();
        				bitmap = newBitmap;
        			}
                }
            }

            Resources resources = context.getResources();
            drawable = new BitmapDrawable(resources, bitmap);
        } catch (MalformedURLException e) {
            Logger.error("ImageDownloadThread", "fetchDrawable failed");
            return null;
        } catch (IOException e) {
            Logger.error("ImageDownloadThread", "fetchDrawable failed");
            return null;
        } catch (OutOfMemoryError e) {
            Logger.warn("ImageDownloadThread", "Out Of Memory!");
            MediaExplorerUtils.closeQuietly(is);
            return null;
        }

		return drawable;
	}

	@Override
	public boolean equals(Object other) {
		// Tasks with the same URL are equal whatever their context, handler or targetId, and
		// hashCode follows only the URL.
		if(other!=null && other instanceof ImageFetchTask){
			ImageFetchTask fetchTask=(ImageFetchTask)other;
			return url.equals(fetchTask.url);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 + url.hashCode();
	}

	@Override
	public void run() {
        Drawable drawable = cache.getCachedDrawable(url, targetId);
        if (drawable == null) {
        	drawable = fetchDrawable(context, url);
        	cache.putCachedDrawable(url, drawable, targetId);
        }

        // obtain takes the message from the shared pool, and sendToTarget queues it on the
        // handler's thread.
        Message message = Message.obtain(handler, 1, drawable);
        message.sendToTarget();
	}
}
