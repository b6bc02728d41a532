/*
 * Keeps decoded bitmaps in a map keyed by source path, and every read and write locks that map.
 */
package com.pelvedex.android.mediaexplorer;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * BitmapCache memorizes decoded images by a string key.
 */
public class BitmapCache {

	private final HashMap<String, Bitmap> cache =
			new HashMap<String, Bitmap>();
	
	/* Clears the cache */
	public void clear() {
		if(cache == null) return;
		
		synchronized (cache) {
			cache.clear();
		}
	}
	
	public void put(String srcPath, Bitmap bitmap) {
		// A null bitmap is dropped, so a stored key never maps to null and get returns null only
		// for an absent key.
		if(cache == null || bitmap == null) return;
		
		synchronized (cache) {
			cache.put(srcPath, bitmap);
		}
	}
	
	public boolean contains(String srcPath) {
		boolean contains = false;
		if(cache != null) {
			synchronized (cache) {
				contains = cache.containsKey(srcPath);
			}
		}
		return contains;
	}
	
	public Bitmap get(String srcPath) {
		synchronized (cache) {
			return cache.get(srcPath);
		}
	}
	
}
