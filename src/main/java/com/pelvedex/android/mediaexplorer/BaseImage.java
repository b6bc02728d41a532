/*
 * Holds the fields shared by media-store image items and decodes their pixels at a reduced size.
 * getImage asks the owning collection for the item URI, and decodeUri opens a read-only descriptor
 * on it. decodeDescriptor then runs a bounds-only pass, picks a sample size with
 * computeInSampleSize and decodes again through ImageLoadManager. rotateBitmap can turn the result
 * by getOrientation. Hash code and text form come from the URI, and equals compares URIs only
 * against ImageItem instances.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class BaseImage implements MediaItem {
	protected BaseImageCollection owner;
	protected ContentResolver resolver;
	protected long id;
	protected final int orientation;
	protected Uri uri;
	protected String title;
	private final long dateAdded;
	private String dataPath;

	protected BaseImage(BaseImageCollection owner, ContentResolver resolver,
			long id, int orientation, Uri uri, String title, String mimeType,
			long dateAdded, String dataPath) {
		this.owner = owner;
		this.resolver = resolver;
		this.id = id;
		this.orientation = orientation;
		this.uri = uri;
		this.title = title;
		this.dateAdded = dateAdded;
		this.dataPath = dataPath;

	}
	
	// -1 は制約なしを表す
	private static int computeSize(BitmapFactory.Options options, int minSideLength,
	        int maxNumOfPixels) {
		// Works in doubles so that w * h cannot overflow int on large images.
		double w = options.outWidth;
		double h = options.outHeight;

		int initialSize;
		// With a pixel cap, the step is the square root of the area ratio, rounded up: a 4000x3000
		// image with a cap of 1,000,000 gives sqrt(12) ≈ 3.46, so 4.
		if (maxNumOfPixels == -1) {
			initialSize = 1;
		}else {
			//Math.ceil　＝　切り上げ
			initialSize = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		}
		
		int lowerBound;
		// With minSideLength 100, the same 4000x3000 image gives min(40, 30) = 30. A minSideLength
		// of 0 divides to infinity, and the int cast yields Integer.MAX_VALUE.
		if(minSideLength == -1)
		{
			lowerBound = 128;
		}else{
			//Math.floor=切り捨て
			lowerBound= (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength) );
		}
		
		// A pixel cap that needs a larger step than the side bound wins over it.
		if (lowerBound < initialSize) {
			return initialSize;
		}

		// With no constraints, lowerBound is 128 and initialSize is 1, so the result is 1. With
		// only a pixel cap, the result is initialSize either way. With only a side bound, the
		// result is lowerBound unless that is 0.
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		} else if (minSideLength == -1) {
			return initialSize;
		} else {
			return lowerBound;
		}
	}
	
	
	/*
	 * Compute the sample size as a function of minSideLength
	 * and max NumOfPixels.
	 * minSideLength is used to specify that minimal width or height of a
	 * bitmap.
	 * maxNumOfPixels is used to specify the maximal size in pixels that is
	 * tolerable in terms of memory usage.
	 *
	 * The function returns a sample size based on the constraints.
	 * Both size and minSideLength can be passed in as -1,
	 * which indicates no care of the corresponding constraint.
	 *
	 * The result is rounded up to a power of 2, or to a multiple
	 * of 8 when it is larger than 8.
	 * @see BitmapFactory.Options#inSampleSize
	 *
	 */
	public static int computeInSampleSize(BitmapFactory.Options options,
	        int minSideLength, int maxNumOfPixels) {
	    int initialSize = computeSize(options, minSideLength, maxNumOfPixels);
	    
	    int roundedSize;
	    // Values up to 8 go up to the next power of two (3 becomes 4, 5 becomes 8, and 0 or 1
	    // stays 1). Larger values go up to a multiple of 8: 30 becomes (37 / 8) * 8 = 32.
	    if (initialSize <= 8) {
	        roundedSize = 1;
	        while (roundedSize < initialSize) {
	            roundedSize <<= 1;
	        }
	    } else {
	        roundedSize = (initialSize + 7) / 8 * 8;
	    }
	    return roundedSize;
	}
	
	public static BitmapFactory.Options newOptions() {
	return new BitmapFactory.Options();
	}
	
	/**
	 * Rotates about the centre with filtering. The source is recycled only when createBitmap
	 * returned a new object, so the bitmap that is returned is never recycled. A rotation of 0, a
	 * null bitmap or running out of memory returns the input unchanged.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation){
		if(rotation!=0 && bitmap!=null) {
			Matrix m = new Matrix();
			m.setRotate(rotation, (float)bitmap.getWidth()/2, (float)bitmap.getHeight()/2);
			try {
				Bitmap rotatedBitmap = Bitmap.createBitmap(
						bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				if(bitmap!=rotatedBitmap) {
					bitmap.recycle();
					bitmap = rotatedBitmap;
				}
			} catch (OutOfMemoryError ex) {
			}
		}
		return bitmap;
	}
	
	/**
	 * Uses pfdIn when given and otherwise opens the URI itself. The descriptor is closed in
	 * finally in both cases, including one passed in. targetWidth and targetHeight reach
	 * computeInSampleSize as minSideLength and maxNumOfPixels, in that order.
	 */
	public static Bitmap decodeDescriptor(int targetWidth, int targetHeight, Uri uri, ContentResolver resolver, ParcelFileDescriptor pfdIn, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		ParcelFileDescriptor pfd = pfdIn;
		try {
			if (pfd == null) pfd = openDescriptor(uri, resolver);
			if (pfd == null) return null;

			if (options == null) options = new BitmapFactory.Options();

			final FileDescriptor fd = pfd.getFileDescriptor();
			// The first pass fills only outWidth and outHeight without allocating pixels. The flag
			// must be reset before the real decode, or it would return no bitmap.
			options.inJustDecodeBounds = true;
			ImageLoadManager.getInstance().decodeFileDescriptor(fd, options);
			// Gives up when the decode was cancelled or the bounds could not be read.
			if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) return null;
			options.inSampleSize = computeInSampleSize(options, targetWidth, targetHeight);
			options.inJustDecodeBounds = false;
			options.inDither = false;
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = ImageLoadManager.getInstance().decodeFileDescriptor(fd, options);

		} catch (OutOfMemoryError ex) {
			// Running out of memory yields a null bitmap instead of an error.
			Logger.warn("BaseImage", "Got oom exception ");
		} finally {
			MediaExplorerUtils.closeDescriptor(pfd);
		}
		return bitmap;
	}
	
	public static Bitmap decodeUri(int targetWidth, int targetHeight, Uri uri, ContentResolver resolver, boolean decodeOptions) {
		ParcelFileDescriptor pfd = null;
		try {
			pfd = resolver.openFileDescriptor(uri, "r");
			// When decodeOptions is false, decodeDescriptor creates its own options.
			BitmapFactory.Options options = decodeOptions ? newOptions() : null;
			return decodeDescriptor(targetWidth, targetHeight, uri, resolver, pfd, options);
		} catch (IOException ex) {
			return null;
		} finally {
			MediaExplorerUtils.closeDescriptor(pfd);
		}
	}
	
	/**
	 * Turns a failed open into null, so decodeDescriptor returns null instead of throwing.
	 */
	private static ParcelFileDescriptor openDescriptor(Uri uri, ContentResolver resolver) {
		try {
			return resolver.openFileDescriptor(uri, "r");
		} catch (IOException ex) {
			return null;
		}
	    }
	
	@Override
	public Bitmap getImage(int targetWidth, int targetHeight, boolean rotateAsNeeded, boolean decodeOptions) {
		Uri uri = owner.getItemUri(id);
		Bitmap bitmap = uri==null ? null : decodeUri(targetWidth, targetHeight, uri, resolver, decodeOptions);

		// A null URI from the owner or a failed decode yields null. Rotation applies only to a
		// decoded bitmap, and only on request.
		return bitmap!=null && rotateAsNeeded ? rotateBitmap(bitmap, getOrientation()) : bitmap;
	
	}
	
	protected void release(){

	}

	@Override
	public boolean equals(Object other) {
		// A null uri field would throw here, and also in hashCode and toString.
		if(other!=null && other instanceof ImageItem){
			ImageItem image=(ImageItem)other;
			return uri.equals(image.uri);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String getPath() {
		return dataPath;
	}

	/**
	 * Rotation is always 0 here, so getImage never actually rotates unless a subclass overrides
	 * this.
	 */
	@Override
	public int getOrientation() {
		return 0;
	}

	@Override
	public String toString() {
		return uri.toString();
	}

	public long getDateAdded() {
		return dateAdded;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public MediaItemCollection getParent() {
		return owner;
	}

	@Override
	public Uri getUri() {
		return uri;
	}
}
