package com.pelvedex.android.mediaexplorer;

import android.net.Uri;

/**
 * Items keep a reference back to their collection, which they return from MediaItem.getParent().
 */
public interface MediaItemCollection {

	void close();
	
	/**
	 * Gets the item count.
	 * 
	 * @return the count of the items
	*/
	int getCount();

	/**
	 * Gets the item at the specified position.
	 * 
	 * @param position the index of the item to fetch
	 * @return the item at the position
	*/
	MediaItem getItem(int position);

	/**
	 * Tells whether the collection contains the specified item.
	 *
	 * @param item the item to be tested
	 * @return true if the item is contained and false otherwise
	*/
	boolean containsItem(MediaItem item);

	/**
	 * Tells whether the item at a position has been loaded.
	 *
	 * @param position the index of the item in the collection
	 * @return true if the item at the specified position has been loaded and
	 *    false otherwise
	 */
	boolean isLoadedAt(int position);
	
	/**
	 * Returns the item with the given media uri.
	 *
	 * @param uri the uri of a media item
	 * @return the matching item
	 */
	MediaItem findByUri(Uri uri);

	/**
	 * Finds the specified media item's position.
	 * 
	 * @param item the item to look for
	 * @return the index of the item
	 */
	int indexOf(MediaItem item);

}
