/*
 * TextView that always reports itself as focused and passes only focus-gained events to TextView.
 * Focus-loss events, both for the view and for its window, are dropped.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ListTitleTextView extends TextView {
	public ListTitleTextView(Context context) {
		super(context);
	}

	public ListTitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListTitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// this view always reports itself as focused
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Losing focus is not forwarded, so TextView keeps its focused state.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Window focus loss is likewise ignored.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
