/*
 * Wraps a file or content URI as a media item and decodes it into a downsampled bitmap. getImage
 * opens a read-only descriptor, decodeSampled reads only the image bounds, computeSampleSize turns
 * a shorter-side target and a pixel cap into a sample ratio, and the same descriptor is then
 * decoded at that ratio. Decoding exceptions and out-of-memory errors end as a null bitmap.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

class ContentUriItem implements MediaItem {

	private final MediaItemCollection collection;
	private final Uri uri;
	private final ContentResolver resolver;

    ContentUriItem(MediaItemCollection collection, ContentResolver resolver, Uri uri) {
		this.collection  = collection;
		this.resolver = resolver;
		this.uri  = uri;
	}
	
	/* targetSize bounds the shorter side, maxPixels the total pixel count; -1 means no limit */
	private static int calculateSampleRatio(BitmapFactory.Options options,
            int targetSize, int maxPixels) {
    	
        double w = options.outWidth;
        double h = options.outHeight;

        // Pixel-cap ratio is the rounded-up square root of how far the image exceeds maxPixels;
        // 4000x3000 with 196608 gives ceil(sqrt(61.04)) = 8.
        int initialSize = (maxPixels == -1) ? 1 :
            (int) Math.ceil(Math.sqrt(w * h / maxPixels));

        // This is the largest whole ratio that keeps both sides at least targetSize, e.g. min(12,
        // 9) = 9 for 4000x3000 at 320. With no target, 128 is only ever compared, never returned.
        int maxSize = (targetSize == -1) ? 128 :
                (int) Math.min(Math.floor(w / targetSize),
                		       Math.floor(h / targetSize));

        // The larger, stricter ratio wins, so the pixel cap can override the size target.
        if (maxSize < initialSize) {
            return initialSize;
        }

        if(maxPixels == -1 && targetSize == -1) {
        	return 1;
        } else if(targetSize == -1) {
        	return initialSize;
        }
        return maxSize;
    }
    
	/**
	 * Two passes over one descriptor: bounds first, then pixels at the computed inSampleSize. The
	 * finally block closes the descriptor even when the caller supplied it.
	 */
	public static Bitmap decodeSampled(int scaledWidth, int scaledHeight,
			Uri uri, ContentResolver resolver,
			ParcelFileDescriptor pfdInput, BitmapFactory.Options options) {
		ParcelFileDescriptor descriptor = pfdInput;
		try {
			if (descriptor == null) {
				descriptor = openDescriptor(uri, resolver);
			}

			if (descriptor == null) {
				return null;
			}

			if (options == null) {
				options = new BitmapFactory.Options();
			}

			FileDescriptor fd = descriptor.getFileDescriptor();
			options.inJustDecodeBounds = true;
			ImageLoadManager.getInstance().decodeFileDescriptor(fd, options);
			// A cancelled request or unreadable dimensions stop before the pixel decode.
			if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
				return null;
			}

			// scaledWidth and scaledHeight act as the shorter-side target and the pixel cap, not
			// as output dimensions.
			options.inSampleSize = computeSampleSize(options, scaledWidth, scaledHeight);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return ImageLoadManager.getInstance().decodeFileDescriptor(fd, options);
		} catch (OutOfMemoryError oom) {
			Logger.w("UriImage", "OutOfMemoryError ");
		} finally {
			closeQuietly(descriptor);
		}
		return null;
	}
	
	public static Bitmap decodeDescriptor(int scaledWidth, int scaledHeight,
			ParcelFileDescriptor descriptor, boolean decodeOptions) {
		BitmapFactory.Options options = null;
		if (decodeOptions) {
			options = ContentUriItem.newOptions();
		}
		return decodeSampled(scaledWidth, scaledHeight, null, null, descriptor,
				options);
	}

	public static BitmapFactory.Options newOptions() {
		return new BitmapFactory.Options();
	}

	private static ParcelFileDescriptor openDescriptor(Uri uri, ContentResolver resolver) {
		try {
			return resolver.openFileDescriptor(uri, "r");
		} catch (FileNotFoundException ex) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void closeQuietly(ParcelFileDescriptor descriptor) {
		if (descriptor == null) return;
		try {
			descriptor.close();
		} catch (Throwable t) {
			/* do nothing */
		}
	}
	
	/**
	 * Up to 8 the ratio rounds up to a power of two (3 becomes 4, 5 becomes 8). Above 8 it rounds
	 * up to a multiple of 8 (9 becomes 16).
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
            int scaledWidth, int scaledHeight) {

        int initialSize = calculateSampleRatio(options, scaledWidth, scaledHeight);

        int roundedSize;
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
    
    /**
     * file URIs open straight from disk and other schemes go through the resolver. A missing
     * target yields null.
     */
    private ParcelFileDescriptor openUriDescriptor() {
    	try {
			if (uri.getScheme().equals("file")) {
				String path = uri.getPath();
				return ParcelFileDescriptor.open(
						new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			}
			return this.resolver.openFileDescriptor(uri, "r");
		} catch (FileNotFoundException ex) {
			return null;
		}
    }
    
	public Bitmap decodeBitmap(int scaledWidth, int scaledHeight, boolean rotateAsNeeded) {
		return getImage(scaledWidth, scaledHeight, rotateAsNeeded, false);
	}
	
	/**
	 * Any exception from opening or decoding is logged and reported as null.
	 */
	@Override
	public Bitmap getImage(int scaledWidth, int scaledHeight, boolean rotateAsNeeded, boolean decodeOptions) {
		try {
			ParcelFileDescriptor uriDescriptor = openUriDescriptor();
			return decodeDescriptor(scaledWidth, scaledHeight, uriDescriptor, decodeOptions);
		} catch (Exception ex) {
			Logger.e("UriImage", "got exception decoding bitmap ", ex);
			return null;
		}
	}
	
	@Override
	public Bitmap getThumbnail(boolean rotateAsNeeded) {
		// For 4000x3000 the ratio 9 rounds to sample size 16, giving about 250x188.
		return decodeBitmap(320, 196608, rotateAsNeeded);
	}
	
	@Override
	public String getTitle() {
		return uri.getLastPathSegment();
	}

	@Override
	public int getOrientation() {
		// This is always 0, as are getType and getSize, since the content is never inspected for
		// them.
		return 0;
	}

	@Override
	public MediaItemCollection getParent() {
		return this.collection;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public Uri getUri() {
		return this.uri;
	}
	
	@Override
	public String getUriString() {
		return uri.toString();
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public String getPath() {
		return this.uri.getPath();
	}

}
