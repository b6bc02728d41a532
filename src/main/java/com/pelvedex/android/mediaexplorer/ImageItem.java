package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * One row of an image collection. The orientation, column 3 as read by ImageQueryLoader, is in
 * degrees.
 */
public class ImageItem extends BaseImage {
	private final int position;

	public ImageItem(BaseImageCollection owner, ContentResolver resolver, long id,
			int position, Uri uri, String title, String mimeType, long dateAdded,
			String dataPath, int orientation) {
		super(owner, resolver, id, orientation, uri, title, mimeType, dateAdded, dataPath);
		this.position = position;
	}

	@Override
	public int getOrientation() {
		return orientation;
	}

	@Override
	public Bitmap getThumbnail(boolean rotateAsNeeded) {
		// the same bounds as ContentUriItem's thumbnail
		return getImage(320, 196608, false, true);
	}

	@Override
	public String getUriString() {
		return uri.toString();
	}

	@Override
	public long getSize() {
		// The size is read from the file on each call, not from the store row. It is 0 with no
		// path, and File.length also gives 0 for a missing or unreadable file.
		return getPath() == null ? 0 : new File(getPath()).length();
	}

	@Override
	public int getType() {
		return 0;
	}
}
