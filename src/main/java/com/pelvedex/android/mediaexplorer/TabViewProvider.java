package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.view.View;

/**
 * Supplies a tab's indicator view: its background and a child ImageView R.id.ic_tab.
 */
public interface TabViewProvider {

    /**
     * Returns the tab's indicator view, built with the given context.
     */
    View getView(Context context);
}
