/*
 * Binds video rows into detail items showing title, human-readable size, duration and a secret
 * badge, without thumbnails. Column indexes and the Shift_JIS preference are read once in the
 * constructor. newView stores a VideoHolder as each view's tag, and bindView reads it back. The
 * size uses the largest binary unit the value exceeds, and the duration is formatted from
 * milliseconds as hours, minutes and seconds.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

public class VideoDetailAdapter extends VideoBaseAdapter {
    private int dataIndex;
    private int durationIndex;
    /**
     * Scratch value for the row being bound; it is not read between binds.
     */
    private float fileSize = 0.0F;
    private final int sizeIndex;
    private boolean sjisEnabled;
    private final int titleIndex;

    private static class VideoHolder {
        TextView durationView;
        ImageView secretMusicView;
        TextView sizeView;
        TextView titleView;

        private VideoHolder() {
        }
    }

    public VideoDetailAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        sizeIndex = cursor.getColumnIndex("_size");
        titleIndex = cursor.getColumnIndex("title");
        durationIndex = cursor.getColumnIndex("duration");
        dataIndex = cursor.getColumnIndex("_data");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        VideoHolder videoHolder = (VideoHolder) view.getTag();
        if (!sjisEnabled) {
            videoHolder.titleView.setText(cursor.getString(titleIndex));
        } else {
            // With the preference on, the title's raw bytes are decoded as Shift_JIS rather than
            // read as a string.
            videoHolder.titleView.setText(MediaExplorerUtils.decodeShiftJis(cursor.getBlob(titleIndex)));
        }
        fileSize = cursor.getFloat(sizeIndex);
        // Units are binary: 2^30, 2^20 and 2^10 bytes. Example: 5,000,000 bytes is about 0.005 GB,
        // not over 1, but about 4.77 MB, so the MB format is used. A value exactly equal to a
        // unit, such as 1024 bytes, falls through to the smaller unit.
        if (fileSize / 1.07374182E9f > 1.0f) {
            videoHolder.sizeView.setText(MediaQueryHelper.gbFormat.format(fileSize / 1.07374182E9f));
        } else if (fileSize / 1048576.0f > 1.0f) {
            videoHolder.sizeView.setText(MediaQueryHelper.mbFormat.format(fileSize / 1048576.0f));
        } else if (fileSize / 1024.0f > 1.0f) {
            videoHolder.sizeView.setText(MediaQueryHelper.kbFormat.format(fileSize / 1024.0f));
        } else {
            videoHolder.sizeView.setText(MediaQueryHelper.byteFormat.format(fileSize));
        }
        // A null or non-numeric duration reads as 0 and shows as 00:00:00.
        long duration = cursor.getLong(durationIndex);
        long seconds = (duration / 1000) % 60;
        long minutes = (duration / 60000) % 60;
        // Hours wrap at 24. Example: 3,725,000 ms gives 01:02:05, while 90,000,000 ms (25 hours)
        // shows as 01:00:00.
        videoHolder.durationView.setText(String.format("%02d:%02d:%02d", (duration / 3600000) % 24, minutes, seconds));
        String path = cursor.getString(dataIndex);
        // A null path leaves the badge as the recycled view had it.
        if (path != null) {
            if (path.startsWith(MediaQueryHelper.secretFolderPath)) {
                videoHolder.secretMusicView.setVisibility(View.VISIBLE);
            } else {
                videoHolder.secretMusicView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View newView = super.newView(context, cursor, viewGroup);
        VideoHolder videoHolder = new VideoHolder();
        videoHolder.titleView = newView.findViewById(R.id.videotitle);
        videoHolder.sizeView = newView.findViewById(R.id.videosize);
        newView.findViewById(R.id.videotype);
        videoHolder.durationView = newView.findViewById(R.id.videotime);
        newView.findViewById(R.id.videobuffer);
        videoHolder.secretMusicView = newView.findViewById(R.id.image_secret_music);
        newView.setTag(videoHolder);
        return newView;
    }
}
