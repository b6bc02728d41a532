/*
 * Serves media items from a cursor that the subclass opens with queryCursor only when a count or
 * item is first asked for. getItem moves that cursor to a position, reads the row id with getId
 * and calls createItem only the first time the id is seen, so later calls return the same object.
 * The methods share the cursor's position, so every public method that moves it is synchronized.
 * After close, the next call queries again.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

/**
 * Images of one query, read lazily from a cursor; items are created once per id and cached.
 */
public abstract class BaseImageCollection implements MediaItemCollection {
	protected final Context context;
	protected ContentResolver resolver;
	protected Uri uri;
	protected String bucketId;
	protected String sortOrder;
	protected Uri defaultUri;
	private Cursor cursor;
	/**
	 * Items by row id, emptied by close; this keeps one object per row across calls to getItem.
	 */
	private final HashMap<Long, BaseImage> items = new HashMap<Long, BaseImage>();

	public BaseImageCollection(Context context, ContentResolver resolver, Uri uri,
			String bucketId, String sortOrder, Uri defaultUri) {
		this.context = context;
		this.resolver = resolver;
		this.uri = uri;
		this.bucketId = bucketId;
		this.sortOrder = sortOrder;
		this.defaultUri = defaultUri;
	}

	protected abstract long getId(Cursor cursor);

	protected abstract Cursor queryCursor(Context context);

	protected abstract BaseImage createItem(Cursor cursor);

	/**
	 * When queryCursor returns null, nothing is stored and the query is tried again on the next
	 * call.
	 */
	private Cursor getCursor() {
		if (cursor == null) {
			cursor = queryCursor(context);
		}
		return cursor;
	}

	public Uri getItemUri(long id) {
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		items.clear();
	}

	@Override
	public synchronized int getCount() {
		Cursor c = getCursor();
		return c == null ? 0 : c.getCount();
	}

	@Override
	public synchronized MediaItem getItem(int position) {
		Cursor c = getCursor();
		// No cursor, or a position outside it (e.g. -1 or getCount()), gives null rather than an
		// exception.
		if (c == null || !c.moveToPosition(position)) {
			return null;
		}
		long id = getId(c);
		BaseImage item = items.get(id);
		if (item == null) {
			item = createItem(c);
			items.put(id, item);
		}
		return item;
	}

	@Override
	public synchronized boolean containsItem(MediaItem item) {
		return indexOf(item) >= 0;
	}

	@Override
	public synchronized boolean isLoadedAt(int position) {
		Cursor c = getCursor();
		// Only reports whether the item was already built; it never creates one.
		return c != null && c.moveToPosition(position) && items.containsKey(getId(c));
	}

	@Override
	public synchronized MediaItem findByUri(Uri uri) {
		int index = indexOfId(ContentUris.parseId(uri));
		return index < 0 ? null : getItem(index);
	}

	@Override
	public synchronized int indexOf(MediaItem item) {
		// An item owned by another collection gives -1 even when its id matches a row here.
		if (!(item instanceof BaseImage) || ((BaseImage) item).owner != this) {
			return -1;
		}
		return indexOfId(((BaseImage) item).id);
	}

	/**
	 * Linear scan from the first row that leaves the cursor on the match or past the end, so
	 * callers must position it again before reading.
	 */
	private int indexOfId(long id) {
		Cursor c = getCursor();
		if (c == null || !c.moveToFirst()) {
			return -1;
		}
		do {
			if (getId(c) == id) {
				return c.getPosition();
			}
		} while (c.moveToNext());
		return -1;
	}
}
