/*
 * Lists video folders (MediaStore buckets) from a cursor through MediaBaseAdapter's
 * newView/bindView cycle. newView builds an ItemHolder and tags the view with it, and bindView
 * reads that tag. Each bind shows the bucket name and runs a second MediaStore query to find the
 * bucket's first video under the user's folder sort setting. That video's path loads the
 * thumbnail, and it shows a marker when the path starts with MediaQueryHelper.secretFolderPath.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;
import com.pelvedex.android.mediaexplorer.preferences.VideoSortPreference;

public class VideoBucketAdapter extends MediaBaseAdapter {
    private final boolean sjisEnabled;
    /**
     * Looked up once from the "bucket_display_name" column; it is -1 if the cursor lacks that
     * column.
     */
    private final int bucketNameColumn;

    private ContentResolver resolver;
    private VideoSortPreference sortPreference;

    public VideoBucketAdapter(Context context, int itemLayout, Cursor cursor, AdapterOptions loaderOptions) {
        super(context, itemLayout, cursor, loaderOptions, "video");

        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis", false);
        bucketNameColumn = cursor.getColumnIndex("bucket_display_name");
        resolver = context.getContentResolver();
        // A shared instance that is asked for the folder sort type on each lookup.
        sortPreference = VideoSortPreference.getInstance();
    }

    /**
     * Returns the DATA path of the first video in the bucket in the chosen order, or null when the
     * bucket has no rows or the query returns no cursor. The cursor is handed to closeCursor in
     * either case.
     */
    private String findFirstVideoPath(Context context, long folderId) {
        int sort = sortPreference.getFolderTitleSortType(context);
        // The second argument 1 is passed unchanged to getImageSortOrder with the chosen
        // sort type.
        final String order = MediaExplorerUtils.getImageSortOrder(sort, 1);
        final Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Video.Media.DATA
                }, MediaStore.Video.Media.BUCKET_ID + "=?", new String[]{String.valueOf(folderId)}, order);
        String result = null;
        // Both getCount() > 0 and a successful moveToFirst are needed before column 0 is read.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        MediaExplorerUtils.closeCursor(cursor);
        return result;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        // The tag set in newView; a view that did not come from newView would have no holder here.
        final ItemHolder holder = (ItemHolder) view.getTag();
        // Clears the image a recycled view showed for another bucket before the new load starts.
        holder.content.setImageDrawable(null);
        // holder.path holds the bucket's display name here, not a file path.
        holder.path = cursor.getString(bucketNameColumn);
        if (!sjisEnabled) {
            holder.title.setText(cursor.getString(bucketNameColumn));
        } else {
            holder.title.setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(bucketNameColumn)));
        }

        // thumbnail from the first video of the bucket
        long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
        // This runs one MediaStore query for each bind.
        String path = findFirstVideoPath(context, bucketId);

        setDefaultImageRes(MediaExplorerUtils.getMovieThumbnailRes(context));
        // For an empty bucket the content image stays cleared, no load starts, and the marker
        // keeps whatever visibility the recycled view had.
        if (path != null) {
            // Any first-video path that begins with the secret folder prefix shows the marker.
            if (path.startsWith(MediaQueryHelper.secretFolderPath)) {
                holder.secret.setVisibility(View.VISIBLE);
            } else {
                holder.secret.setVisibility(View.GONE);
            }
            loadThumbnail(path, holder.content);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The base class inflates the view, and this method attaches the holder that bindView
        // expects.
        View view = super.newView(context, cursor, parent);

        final ItemHolder holder = new ItemHolder();
        holder.icon = (ImageView) view.findViewById(R.id.image_albumart);
        MediaExplorerUtils.setFolderThumbnail(context, holder.icon);
        holder.content = (ImageView) view.findViewById(R.id.image_albumart_content);
        // The movie placeholder is set as the background, so it shows behind the content image
        // until a thumbnail is loaded.
        holder.content.setBackgroundResource(MediaExplorerUtils.getMovieThumbnailRes(context));
        holder.content.setVisibility(View.VISIBLE);
        holder.secret = (ImageView) view.findViewById(R.id.image_secret);
        holder.title = (TextView) view.findViewById(R.id.text_albumname);
        view.setTag(holder);

        return view;
    }

}
