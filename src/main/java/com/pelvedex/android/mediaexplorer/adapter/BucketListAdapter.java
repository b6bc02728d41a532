/*
 * Lists media folders (buckets) from a cursor, with an extra "all" entry at position 0 ahead of
 * the cursor's rows, so list position p maps to cursor row p − 1. For each folder row, getView
 * shows the folder's display name. It then queries for the path of the first item in that folder,
 * sorted by the image or video tab's folder sort setting, and that path only decides whether the
 * secret badge shows. The thumbnail view gets the folder list icon once, when a row view is first
 * inflated.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.preferences.ImageSortPreference;
import com.pelvedex.android.mediaexplorer.preferences.VideoSortPreference;

public class BucketListAdapter extends BaseAdapter {
    protected Context context;
    protected Cursor cursor;
    protected LayoutInflater inflater;
    private ContentResolver resolver;
    /**
     * Video sort settings, used whenever contentUri is not the images table.
     */
    private VideoSortPreference sortSettings;
    // Table the badge query reads: videos, or images for the image tab's folders.
    private final Uri contentUri;

    private static class BucketHolder {
        TextView folderNameView;
        ImageView secretView;
        ImageView thumbnailView;

        private BucketHolder() {
        }
    }

    public BucketListAdapter(Context context, Cursor cursor) {
        // Without a table argument, the adapter reads videos.
        this(context, cursor, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public BucketListAdapter(Context context, Cursor cursor, Uri contentUri) {
        this.contentUri = contentUri;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cursor = cursor;
        resolver = context.getContentResolver();
        sortSettings = VideoSortPreference.getInstance();
    }

    // Path of the first item in the bucket, in the configured sort order
    private String getBucketThumbnailPath(Context context, long bucketId) {
        String path;
        // Only an exact match with the external images URI picks the image sort setting.
        int folderTitleSortType = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(contentUri)
                ? ImageSortPreference.getInstance().getFolderTitleSortType(context)
                : sortSettings.getFolderTitleSortType(context);
        // The query filters by bucket_id, and the sort order decides which item counts as first.
        Cursor query = resolver.query(contentUri, new String[]{"_data"}, "bucket_id=?", new String[]{String.valueOf(bucketId)}, MediaExplorerUtils.getImageSortOrder(folderTitleSortType, 1));
        // A null cursor, no rows or a failed move all give a null path, which leaves the badge
        // unchanged.
        if (query == null || query.getCount() <= 0 || !query.moveToFirst()) {
            path = null;
        } else {
            path = query.getString(0);
        }
        MediaExplorerUtils.closeCursor(query);
        return path;
    }

    @Override
    public int getCount() {
        // One more than the cursor for the "all" entry, so an empty cursor still yields a count of
        // 1.
        return this.cursor.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the shared cursor itself, positioned on row position − 1. For position 0 that is
        // −1, before the first row, so the caller must not read columns for the "all" entry.
        this.cursor.moveToPosition(position - 1);
        return this.cursor;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with a folder when the cursor changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BucketHolder bucketHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_explorer_item, null);
            bucketHolder = new BucketHolder();
            bucketHolder.folderNameView = view.findViewById(R.id.pathname);
            bucketHolder.thumbnailView = view.findViewById(R.id.folderimage);
            bucketHolder.secretView = view.findViewById(R.id.image_secret);
            bucketHolder.folderNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            bucketHolder.folderNameView.setTextColor(Color.WHITE);
            bucketHolder.folderNameView.setShadowLayer(2.0f, 0.0f, 0.0f, Color.BLACK);
            MediaExplorerUtils.setFolderListIcon(context, bucketHolder.thumbnailView);
            view.setTag(bucketHolder);
        } else {
            bucketHolder = (BucketHolder) view.getTag();
        }
        // Applied on every call so recycled views take the current text style.
        MediaExplorerUtils.applyTextStyle(context, bucketHolder.folderNameView, 0);
        // Position 0 is the "all" entry; bucket rows follow
        if (position == 0) {
            bucketHolder.secretView.setVisibility(View.GONE);
            // Hidden for "all" only; folder rows make it visible again below, because a recycled
            // view may have hidden it.
            bucketHolder.thumbnailView.setVisibility(View.GONE);
            bucketHolder.folderNameView.setText(R.string.all);
        } else {
            bucketHolder.thumbnailView.setVisibility(View.VISIBLE);
            // If the move fails, the name and badge keep whatever the recycled view showed.
            if (cursor.moveToPosition(position - 1)) {
                bucketHolder.folderNameView.setText(cursor.getString(cursor.getColumnIndex("bucket_display_name")));
                String bucketThumbnailPath = getBucketThumbnailPath(context, cursor.getLong(cursor.getColumnIndex("bucket_id")));
                if (bucketThumbnailPath != null) {
                    // Paths under MediaQueryHelper.secretFolderPath mark the folder as secret.
                    if (bucketThumbnailPath.startsWith(MediaQueryHelper.secretFolderPath)) {
                        bucketHolder.secretView.setVisibility(View.VISIBLE);
                    } else {
                        bucketHolder.secretView.setVisibility(View.GONE);
                    }
                }
            }
        }
        return view;
    }
}
