/*
 * Describes one media entry: its location, owning collection and metadata, plus thumbnail and
 * sampled-image decoding bounded by shorter side and pixel count.
 */
package com.pelvedex.android.mediaexplorer;

import android.graphics.Bitmap;
import android.net.Uri;

public interface MediaItem  {

	String getPath();

	String getUriString();

	MediaItemCollection getParent();

	long getSize();

	int getType();

	Uri getUri();

	String getTitle();

	int getOrientation();

	Bitmap getThumbnail(boolean rotateAsNeeded);

	Bitmap getImage(int targetSize, int maxPixels, boolean rotateAsNeeded, boolean decodeOptions);
	
}
