/*
 * Plain holder for one list row's icon, title, duration and subtitle views; callers fill in and
 * read the fields.
 */
package com.pelvedex.android.mediaexplorer;

import android.widget.ImageView;
import android.widget.TextView;

public class ListItemViewHolder {
    public  ImageView iconView;
    public  TextView titleView;
    public  TextView durationView;
    public  TextView subtitleView;
}
