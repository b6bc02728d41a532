/*
 * Binds video rows into grid cells showing title, size, duration, a secret badge and a thumbnail.
 * The file path from "_data" is the row key: it decides the badge and is what MediaBaseAdapter's
 * loadThumbnail loads from, with the "video" type. Options come from the caller or are created by
 * the three-argument constructor, in which case release() shuts them down. newView builds an
 * ItemHolder as each view's tag, and bindView assumes it is there.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;

public class VideoGridAdapter extends VideoBaseAdapter {
    private final int dataIndex;
    private int durationIndex;
    private float fileSize = 0.0F;
    private final int sizeIndex;
    private boolean sjisEnabled;
    private final int titleIndex;
    // Set when this adapter made its own loader, which release() then shuts down.
    private AdapterOptions ownOptions;

    public VideoGridAdapter(Context context, int layout, Cursor cursor) {
        // Creates options for the "video" type and keeps them in ownOptions, making this adapter
        // responsible for them.
        this(context, layout, cursor, MediaExplorerUtils.createAdapterForType(context, "video"));
        ownOptions = options;
    }

    /**
     * Does nothing for adapters built with caller-supplied options, whose shutdown is left to the
     * caller.
     */
    public void release() {
        if (ownOptions != null) {
            ownOptions.shutdown();
        }
    }

    public VideoGridAdapter(Context context, int layout, Cursor cursor, AdapterOptions adapterOptions) {
        super(context, layout, cursor, adapterOptions, "video");
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        cursor.getColumnIndex("_id");
        sizeIndex = cursor.getColumnIndex("_size");
        titleIndex = cursor.getColumnIndex("title");
        durationIndex = cursor.getColumnIndex("duration");
        dataIndex = cursor.getColumnIndex("_data");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ItemHolder itemHolder = (ItemHolder) view.getTag();
        // Clears the cover of the row this view showed before.
        itemHolder.imageView.setImageBitmap(null);
        itemHolder.key = cursor.getString(dataIndex);
        if (!sjisEnabled) {
            itemHolder.titleView.setText(cursor.getString(titleIndex));
        } else {
            itemHolder.titleView.setText(MediaExplorerUtils.decodeShiftJis(cursor.getBlob(titleIndex)));
        }

        // Same binary-unit rule as VideoDetailAdapter: 5,000,000 bytes shows in MB as about 4.77.
        fileSize = cursor.getFloat(sizeIndex);
        if (fileSize / 1.07374182E9f > 1.0f) {
            itemHolder.sizeView.setText(MediaQueryHelper.gbFormat.format(fileSize / 1.07374182E9f));
        } else if (fileSize / 1048576.0f > 1.0f) {
            itemHolder.sizeView.setText(MediaQueryHelper.mbFormat.format(fileSize / 1048576.0f));
        } else if (fileSize / 1024.0f > 1.0f) {
            itemHolder.sizeView.setText(MediaQueryHelper.kbFormat.format(fileSize / 1024.0f));
        } else {
            itemHolder.sizeView.setText(MediaQueryHelper.byteFormat.format(fileSize));
        }

        String duration = cursor.getString(durationIndex);
        // This placeholder text is kept when the duration column is null.
        String durationText = context.getString(R.string.video_initial_duration);
        if (duration != null) {
            // A non-numeric duration string makes parseLong throw NumberFormatException.
            long durationMs = Long.parseLong(duration);
            long seconds = (durationMs / 1000) % 60;
            long minutes = (durationMs / 60000) % 60;
            // Hours wrap at 24; 3,725,000 ms gives 01:02:05.
            durationText = String.format("%02d:%02d:%02d", (durationMs / 3600000) % 24, minutes, seconds);
        }
        itemHolder.durationView.setText(durationText);
        // A null path skips the badge and the thumbnail, leaving the cleared image over the movie
        // background set in newView.
        if (itemHolder.key != null) {
            if (itemHolder.key.startsWith(MediaQueryHelper.secretFolderPath)) {
                itemHolder.secretView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.secretView.setVisibility(View.GONE);
            }
            setDefaultImageRes(MediaExplorerUtils.getMovieThumbnailRes(context));
            loadThumbnail(itemHolder.key, itemHolder.imageView);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.titleView = newView.findViewById(R.id.videotitle);
        itemHolder.sizeView = newView.findViewById(R.id.videosize);
        itemHolder.typeView = newView.findViewById(R.id.videotype);
        itemHolder.durationView = newView.findViewById(R.id.videotime);
        itemHolder.imageView = newView.findViewById(R.id.videoimage);
        itemHolder.imageView.setBackgroundResource(MediaExplorerUtils.getMovieThumbnailRes(context));
        itemHolder.imageView.setVisibility(View.VISIBLE);
        itemHolder.secretView = newView.findViewById(R.id.image_secret);
        // Starts visible; bindView hides it only for a non-null path outside the secret folder.
        itemHolder.secretView.setVisibility(View.VISIBLE);
        newView.setTag(itemHolder);
        return newView;
    }
}
