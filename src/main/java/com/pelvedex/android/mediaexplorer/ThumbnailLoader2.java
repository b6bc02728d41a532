/*
 * Loads a MediaStore thumbnail on a worker thread, either for one image or video by id, or for the
 * first item of a date or folder group. Image thumbnails are rotated by their stored orientation,
 * and all results are center-cropped to 96x96. run calls loadThumbnail, which picks a query by
 * mediaType and then passes the bitmap through createThumbnail and scaleAndCrop. The drawable is
 * stored in the shared MediaQueryHelper cache under key, and the handler is messaged. Tasks
 * compare equal by key.
 */
package com.pelvedex.android.mediaexplorer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.preferences.ImageSortPreference;
import com.pelvedex.android.mediaexplorer.preferences.VideoSortPreference;
import com.pelvedex.android.mediaexplorer.Util.Logger;

public class ThumbnailLoader2 implements Runnable {

	private Context context;
	/**
	 * Shared singleton used two ways: run stores finished drawables in it, and loadThumbnail asks
	 * it for the date-taken column name used in the group queries.
	 */
	private static MediaQueryHelper cache = MediaQueryHelper.getInstance();
	/**
	 * Used as the cache key and as the identity for equals and hashCode, and passed to
	 * loadThumbnail as fileName. For types 2 and 6 it is matched against the date-taken column,
	 * and for types 3 and 7 against BUCKET_ID.
	 */
	final String key;
	final long mediaId;
	/**
	 * Selects the branch in loadThumbnail: 0, 1 and 10 load an image by id; 2 and 3 load an image
	 * date or folder group; 4, 5 and 11 load a video by id; 6 and 7 load a video date or folder
	 * group. Any other value yields no drawable.
	 */
	private int mediaType = 0;
	Handler handler;

	public ThumbnailLoader2(Context context, String key, long mediaId,
			Handler handler, int mediaType) {
		this.context = context;
		this.key = key;
		this.mediaId = mediaId;
		this.handler = handler;
		this.mediaType = mediaType;
	}

	/**
	 * Always adds bit 1 to options, so scaleAndCrop never takes its letterbox branch and always
	 * scales to fill before cropping.
	 */
	public static Bitmap createThumbnail(Bitmap source, int width, int height,
			int options) {
		if (source == null) {
			return null;
		}
		float scale;
		if (source.getWidth() < source.getHeight()) {
			scale = width / (float) source.getWidth();
		} else {
			scale = height / (float) source.getHeight();
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// bit 1: allow scaling up
		return scaleAndCrop(matrix, source, width, height, options
				| 1);
	}

	private static Bitmap scaleAndCrop(Matrix m, Bitmap source, int width,
			int height, int options) {
		// bit 1: scale up, bit 2: recycle the input bitmap
		boolean scaleUp = (options & 1) != 0;
		boolean recycle = (options & ThumbnailUtils.OPTIONS_RECYCLE_INPUT) != 0;

		int deltaX = source.getWidth() - width;
		int deltaY = source.getHeight() - height;
		// The letterbox branch runs only when scaling up is disabled and the source is smaller
		// than the target in at least one dimension.
		if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
			/*
			 * In this case the bitmap is smaller, at least in one dimension,
			 * than the target. Transform it by placing as much of the image as
			 * possible into the target and leaving the top/bottom or left/right
			 * (or both) black.
			 */
			Bitmap b2 = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b2);

			int deltaXHalf = Math.max(0, deltaX / 2);
			int deltaYHalf = Math.max(0, deltaY / 2);
			// Example: a 60x120 source into 96x96 gives deltaX -36 and deltaY 24, so src is
			// (0,12,60,108), dstX 18, dstY 0 and dst (18,0,78,96). The strip is centered with
			// black bars at the left and right.
			Rect src = new Rect(deltaXHalf, deltaYHalf, deltaXHalf
					+ Math.min(width, source.getWidth()), deltaYHalf
					+ Math.min(height, source.getHeight()));
			int dstX = (width - src.width()) / 2;
			int dstY = (height - src.height()) / 2;
			Rect dst = new Rect(dstX, dstY, width - dstX, height - dstY);
			c.drawBitmap(source, src, dst, null);
			if (recycle) {
				source.recycle();
			}
			return b2;
		}
		float bitmapWidthF = source.getWidth();
		float bitmapHeightF = source.getHeight();

		float bitmapAspect = bitmapWidthF / bitmapHeightF;
		float viewAspect = (float) width / height;

		// A source wider than the target is fitted by height, so its width overflows and is
		// cropped later; otherwise it is fitted by width. Example: 400x300 into 96x96 gives scale
		// 0.32, scales to 128x96, then crops from x=16. A scale in [0.9, 1] skips resampling and
		// crops the source directly.
		if (bitmapAspect > viewAspect) {
			float scale = (float) height / bitmapHeightF;
			if (scale < .9F || scale > 1F) {
				m.setScale(scale, scale);
			} else {
				m = null;
			}
		} else {
			float scale = (float) width / bitmapWidthF;
			if (scale < .9F || scale > 1F) {
				m.setScale(scale, scale);
			} else {
				m = null;
			}
		}

		Bitmap b1;
		if (m != null) {
			// scale with filtering
			b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), m, true);
		} else {
			b1 = source;
		}

		// When no scaling happened, b1 is the source itself, so the source is recycled only when a
		// new scaled bitmap exists.
		if (recycle && b1 != source) {
			source.recycle();
		}

		// The offsets center the crop and are clamped at 0 so that a dimension matching the target
		// starts at the edge.
		int dx1 = Math.max(0, b1.getWidth() - width);
		int dy1 = Math.max(0, b1.getHeight() - height);

		Bitmap b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, width, height);

		// The crop can be b1 itself, so b1 is recycled only when it is a different bitmap. It is
		// released when it is an intermediate scaled copy or when the caller allowed recycling the
		// input.
		if (b2 != b1) {
			if (recycle || b1 != source) {
				b1.recycle();
			}
		}

		return b2;
	}

	/**
	 * Returns null when context or its resolver is null, or when no thumbnail is found. Otherwise
	 * it returns a drawable cropped to 96x96, or the unmodified fallback drawable described below.
	 */
	@SuppressLint("NewApi")
	public Drawable loadThumbnail(Context context, long mediaId,
			String fileName, int mediaType) {
		Cursor cursor = null;
		Bitmap bitmap = null;
		BitmapDrawable d = null;
		ImageSortPreference imageSortPreference = ImageSortPreference
				.getInstance();
		VideoSortPreference videoSortPreference = VideoSortPreference
				.getInstance();
		BitmapFactory.Options options = new BitmapFactory.Options();
		int orientation = 0;
		Matrix rotation = new Matrix();
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves memory for image thumbnails;
		// video thumbnails pass null options and get the default config.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		if (context == null) {
			return d;
		}
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) {
			return d;
		}
		try {
			switch (mediaType) {
			case 0:
			case 1:
			case 10: {
				// Reads the orientation in degrees for this id so the thumbnail, which is stored
				// unrotated, can be turned upright.
				cursor = resolver.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { Images.Media.ORIENTATION },
						Images.Media._ID + "=?",
						new String[] { String.valueOf(mediaId) }, null);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						orientation = cursor.getInt(0);
					}
				}
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(
						resolver, mediaId, Images.Thumbnails.MINI_KIND,
						options);
				if (orientation != 0) {
					rotation.postRotate(orientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
							.getWidth(), bitmap.getHeight(), rotation, true);
				}
				break;
			}
			case 2: {
				long id = 0;
				int imageDateSortType = imageSortPreference.getDateSortType(context);
				// A date group shows the thumbnail of the first image taken on that date, with
				// order set by the user's image date-sort preference.
				cursor = resolver.query(
						Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { Images.Media._ID,
								Images.Media.ORIENTATION },
						cache.getDateTakenColumn() + "=?",
						new String[] { fileName },
						MediaExplorerUtils.getVideoSortOrder(imageDateSortType, 6, false));
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							id = cursor.getLong(0);
							orientation = cursor.getInt(1);
							bitmap = MediaStore.Images.Thumbnails
									.getThumbnail(resolver, id,
											Images.Thumbnails.MINI_KIND,
											options);
						}
					}
				}
				if (orientation != 0) {
					rotation.postRotate(orientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
							.getWidth(), bitmap.getHeight(), rotation, true);
				}
				break;
			}
			case 3: {
				long id = 0;
				int imageFolderSortType = imageSortPreference.getFolderTitleSortType(context);
				// Same as the date group, but matched on the folder's BUCKET_ID and ordered by the
				// folder-title sort preference.
				cursor = resolver.query(
						Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { Images.Media._ID,
								Images.Media.ORIENTATION },
						Images.Media.BUCKET_ID + "=?",
						new String[] { fileName },
						MediaExplorerUtils.getVideoSortOrder(imageFolderSortType, 2, false));
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							id = cursor.getLong(0);
							orientation = cursor.getInt(1);
							bitmap = MediaStore.Images.Thumbnails
									.getThumbnail(resolver, id,
											Images.Thumbnails.MINI_KIND,
											options);
						}
					}
				}
				if (orientation != 0) {
					rotation.postRotate(orientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
							.getWidth(), bitmap.getHeight(), rotation, true);
				}
				break;
			}
			case 4:
			case 5:
			case 11: {
				// Video thumbnails carry no orientation here, so no rotation step follows.
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver,
						mediaId, Video.Thumbnails.MINI_KIND, null);
				break;
			}
			case 6: {
				long id = 0;
				int videoDateSortType = videoSortPreference.getDateSortType(context);
				cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { Video.Media._ID },
						cache.getDateTakenColumn() + "=?",
						new String[] { fileName },
						MediaExplorerUtils.getImageSortOrder(videoDateSortType, 14));
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							id = cursor.getLong(0);
							bitmap = MediaStore.Video.Thumbnails
									.getThumbnail(resolver, id,
											Video.Thumbnails.MINI_KIND,
											null);
						}
					}
				}
				break;
			}
			case 7: {
				long id = 0;
				int videoFolderSortType = videoSortPreference.getFolderTitleSortType(context);
				cursor = resolver
						.query(Video.Media.EXTERNAL_CONTENT_URI,
								new String[] { Video.Media._ID },
								Video.Media.BUCKET_ID + "=?",
								new String[] { fileName },
								MediaExplorerUtils.getImageSortOrder(videoFolderSortType, 1));
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							id = cursor.getLong(0);
							bitmap = MediaStore.Video.Thumbnails
									.getThumbnail(resolver, id,
											Video.Thumbnails.MINI_KIND,
											null);
						}
					}
				}
				break;
			}
			default:
				break;

			}
		} catch (IllegalArgumentException ex) {
			Logger.logException("ImageDownloadThread", "IllegalArgumentException", ex);
		} catch (UnsupportedOperationException ex) {
			Logger.logException("ImageDownloadThread", "UnsupportedOperationException", ex);
			d = (BitmapDrawable) ImageFetchTask.fetchDrawable(context,
					fileName);
			return d;
		} catch (OutOfMemoryError e) {
			Logger.logMessage("ImageDownloadThread", "Out Of Memory!");
			e.printStackTrace();
		} catch (NullPointerException ne) {
			return null;
		} finally {
			MediaExplorerUtils.closeCursor(cursor);
		}
		// OPTIONS_RECYCLE_INPUT lets scaleAndCrop recycle the loaded thumbnail once the cropped
		// copy exists.
		if (bitmap != null) {
			bitmap = createThumbnail(bitmap, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			d = new BitmapDrawable(context.getResources(), bitmap);
		}
		return d;
	}

	/**
	 * Compares key contents. A null key in either task throws NullPointerException, which is
	 * caught and treated as not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof ThumbnailLoader2)) {
			return false;
		}

		ThumbnailLoader2 t = (ThumbnailLoader2) o;
		try {
			return key.contentEquals(t.key);
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Depends only on key, so tasks that are equal by key also hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		hash = hash * 31 + key.hashCode();
		return hash;
	}

	/**
	 * The handler is messaged even when loading failed, so it is notified for every task; only
	 * non-null drawables are cached.
	 */
	@Override
	public void run() {
		Drawable d = loadThumbnail(context, mediaId, key, mediaType);
		if (d != null) {
			cache.putCachedDrawable(key, d, mediaType);
		}
		Message msg = Message.obtain(handler);
		msg.sendToTarget();
	}
}
