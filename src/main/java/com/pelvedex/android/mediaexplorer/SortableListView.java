/*
 * Extends ListView so rows can be dragged to a new place from a touch strip at the right edge of
 * the window. A touch down there copies the row under the finger into a bitmap shown in a separate
 * overlay window; moves make it follow the finger and auto-scroll near the top and bottom, and up
 * or cancel removes it. beginDrag, moveDrag and endDrag share dragging, dragPosition, dragView and
 * dragParams and run in that order; each reports to the DragSortCallback, whose returned index
 * replaces dragPosition.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

public class SortableListView extends ListView implements PlaybackListener,
		AbsListView.OnScrollListener {

	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	private int dragShadowColor;
	private int dragPosition;
	private ImageView dragView;
	private WindowManager.LayoutParams dragParams;
	private Bitmap dragBitmap;
	private DragSortCallback listener;
	/** 並び替え可否 */
	private boolean sortable;
	private boolean dragging;
	private boolean scrolling;
	private MotionEvent downEvent;
	private Context context;
	/**
	 * Width of the right-edge touch strip: the dialer icon's bitmap width plus 40 px.
	 */
	private final int dragWidth;

	public SortableListView(Context context) {
		super(context);
		this.sortable = false;
		this.dragging = false;
		this.scrolling = false;
		this.dragShadowColor = Color.argb(128, 0, 0, 0);
		this.dragPosition = -1;

		setOnScrollListener(this);
		setFastScrollEnabled(false);
		this.context = context;
		dragWidth = measureDragWidth(context, android.R.drawable.ic_dialog_dialer);
	}

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.sortable = false;
		this.dragging = false;
		this.scrolling = false;
		this.dragShadowColor = Color.argb(128, 0, 0, 0);
		this.dragPosition = -1;

		setOnScrollListener(this);
		setFastScrollEnabled(false);
		this.context = context;
		dragWidth = measureDragWidth(context, android.R.drawable.ic_dialog_dialer);
	}

	public SortableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.sortable = false;
		this.dragging = false;
		this.scrolling = false;
		this.dragShadowColor = Color.argb(128, 0, 0, 0);
		this.dragPosition = -1;

		setOnScrollListener(this);
		setFastScrollEnabled(false);
		this.context = context;
		dragWidth = measureDragWidth(context, android.R.drawable.ic_dialog_dialer);

	}

	/**
	 * Child views exist only for visible rows, so the adapter position is offset by the first
	 * visible one; a position off screen gives null.
	 */
	private View getViewAtPosition(int pos) {
		return getChildAt(pos - getFirstVisiblePosition());
	}

	/**
	 * Only y follows the finger; x keeps the value set in initDragParams.
	 */
	private void positionDragView(int x, int y) {
		dragParams.y = getTop() + y - 34;
	}

	private int getPositionAt(MotionEvent e) {
		return pointToPosition((int) e.getX(), (int) e.getY());
	}

	/**
	 * Draws the row into a bitmap and shows it in a new overlay window; any previous overlay is
	 * removed first so only one exists, and dragParams is built once and reused.
	 */
	private void startDragView() {
		View view = getViewAtPosition(dragPosition);
		Canvas canvas = new Canvas();
		WindowManager wm = getWindowManager();
		dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				BITMAP_CONFIG);
		canvas.setBitmap(dragBitmap);
		view.draw(canvas);
		if (dragView != null) {
			wm.removeView(dragView);
		}
		if (dragParams == null) {
			initDragParams();
		}
		dragView = new ImageView(getContext());
		dragView.setBackgroundColor(dragShadowColor);
		dragView.setImageBitmap(dragBitmap);
		wm.addView(dragView, dragParams);
	}

	/**
	 * The overlay takes neither focus nor touches, so the gesture keeps reaching this list while
	 * it is shown.
	 */
	private void initDragParams() {
		dragParams = new WindowManager.LayoutParams();
		dragParams.gravity = (Gravity.TOP | Gravity.LEFT);
		dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		dragParams.format = PixelFormat.TRANSLUCENT;
		dragParams.windowAnimations = 0;
		dragParams.x = getLeft();
		dragParams.y = getTop();
	}

	private void setDownEvent(MotionEvent e) {
		downEvent = e;
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	private int getWindowWidth() {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth();
	}

	public int measureDragWidth(Context context, int drawableId) {
		Resources res = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
		return bitmap.getWidth() + 40;
	}

	/**
	 * Needs setDownEvent first. Returns false when the down point is not over a row; otherwise
	 * shows the overlay, lets the listener remap the start index and places the overlay at once by
	 * passing the down event to moveDrag.
	 */
	public boolean beginDrag() {

		dragPosition = getPositionAt(downEvent);
		if (dragPosition < 0)
			return false;
		this.dragging = true;
		startDragView();
		if (listener != null)
			dragPosition = listener.onDragStart(dragPosition);
		return moveDrag(this.downEvent);
	}

	public boolean moveDrag(MotionEvent e) {
		if (!dragging || dragView == null)
			return false;

		int x = (int) e.getX();
		int y = (int) e.getY();

		int height = getHeight();
		int mid = height / 2;
		// fastEdge is 1/9 and slowEdge is 1/4 of the height: on an 900 px list,
		// y < 100 scrolls fast, y < 225 slow.
		int fastEdge = height / 9;
		int slowEdge = height / 4;

		// auto-scroll when the drag is held near the top or bottom edge
		int moveY = 0;
		// Auto-scroll waits until the gesture has lasted 500 ms, so a quick drag near an edge does
		// not scroll.
		if (e.getEventTime() - e.getDownTime() >= 500) {
			if (y < slowEdge) {
				moveY = -(y < fastEdge ? SeekSpeed.FAST : SeekSpeed.SLOW)
						.getValue();
			} else if (y > height - slowEdge) {
				moveY = (y > height - fastEdge ? SeekSpeed.FAST
						: SeekSpeed.SLOW).getValue();
			}
		}
		// Scrolls by moving the row at the vertical middle, retrying lower if the middle hits a
		// divider; a negative moveY near the top raises newPos and so scrolls toward earlier rows.
		if (moveY != 0) {
			int pos = pointToPosition(0, mid);
			if (pos == INVALID_POSITION) {
				pos = pointToPosition(0, mid + getDividerHeight() + 64);
			}
			View view = getViewAtPosition(pos);
			if (view != null) {
				int newPos = view.getTop() - moveY;
				setSelectionFromTop(pos, newPos);
			}
		}

		dragView
				.setVisibility(dragView.getHeight() < 0 ? View.INVISIBLE
						: View.VISIBLE);
		positionDragView(x, y);
		getWindowManager().updateViewLayout(dragView, dragParams);
		if (listener != null) {
			// The target is the row under the finger, or -1 between or past rows.
			int position = pointToPosition(x, y);
			dragPosition = listener.onDragMove(dragPosition, position);
		}

		return true;
	}

	/**
	 * The listener is told before the overlay is removed; false means no drag was active or no
	 * overlay exists.
	 */
	public boolean endDrag(MotionEvent e, boolean done) {
		if (!dragging) {
			return false;
		}
		// A cancelled gesture (done false) ends the drag where the row last moved to.
		if (listener != null) {
			int dragTo = done ? getPositionAt(e) : dragPosition;
			listener.onDragEnd(dragPosition, dragTo);
		}
		this.dragging = false;
		if (dragView == null) {
			return false;
		}

		getWindowManager().removeView(dragView);
		dragView = null;
		dragBitmap = null;

		return true;
	}

	public boolean getSortable() {
		return sortable;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * A fling counts as not scrolling, so a drag can start while the list is still flinging.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			scrolling = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			scrolling = true;
			break;
		default:
			break;
		}
	}

	/**
	 * On a 1080 px wide window with dragWidth 112, a touch at x >= 968 starts a drag, and once
	 * dragging, moves anywhere are handled. Only a step that returns true consumes the event; a
	 * down or a failed step also goes to ListView's own handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// dragging starts only from the handle area at the right edge
		if (this.sortable && (!(getWindowWidth() - dragWidth > e.getX())
				|| dragging) && !scrolling) {
			boolean ret = false;

			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setDownEvent(e);
				beginDrag();
				break;
			case MotionEvent.ACTION_MOVE:
				ret = moveDrag(e);
				break;
			case MotionEvent.ACTION_UP:
				ret = endDrag(e, true);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				ret = endDrag(e, false);
				break;
			default:
				break;
			}

			if (ret)
				return true;
			else
				return super.onTouchEvent(e);

		} else {
			return super.onTouchEvent(e);
		}
	}

	/**
	 * The colour only tints the drag overlay; the list's own background is left as it is.
	 */
	@Override
	public void setBackgroundColor(int color) {
		dragShadowColor = color;
	}

	public void setDragListener(DragSortCallback listener) {
		this.listener = listener;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

}
