package com.pelvedex.android.mediaexplorer.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder shared by the list and grid adapters and the thumbnail loaders; each adapter fills
 * the fields its row layout has.
 */
public class ItemHolder {
    /**
     * Any field whose view is absent from the row layout stays null.
     */
    public ImageView icon;
    public ImageView content;
    public ImageView secret;
    public TextView title;
    public TextView size;
    public TextView dateTime;
    public String path;

    public ImageView imageView;
    public ImageView secretView;
    public TextView titleView;
    public TextView sizeView;
    public TextView durationView;
    public View typeView;
    public String key;

    public ImageView albumArt;
    public ImageView albumArtContent;
    public ImageView secretIcon;
    public TextView albumName;
    public String dataPath;
}
