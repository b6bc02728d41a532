package com.pelvedex.android.mediaexplorer;

/**
 * Receives the drag events of a SortableListView. Each method returns the position the dragged
 * row now has; this base class moves nothing, so subclasses that rearrange their rows override
 * onDragMove and call super for the rest.
 */
public class DragSortCallback {

	public int onDragStart(int fromIndex) {
		return fromIndex;
	}

	/**
	 * Return toIndex after moving the row there. Returning fromIndex, as here, means the row stays
	 * where it was.
	 */
	public int onDragMove(int fromIndex, int toIndex) {
		return fromIndex;
	}

	public boolean onDragEnd(int fromIndex, int toIndex) {
		return true;
	}
}
