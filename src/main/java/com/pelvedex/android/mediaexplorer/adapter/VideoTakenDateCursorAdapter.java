/*
 * Binds each row of a cursor of date-taken groups to a folder-style item. The label is the row's
 * date string, and the thumbnail comes from a second MediaStore query that finds one video taken
 * on that date. The constructor caches the content resolver, the shared query helper and the video
 * sort preference, and findVideoPath uses them on every bind, so each bound row runs a query on
 * the calling thread. newView attaches the ItemHolder tag that bindView casts back.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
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

public class VideoTakenDateCursorAdapter extends MediaBaseAdapter {

    /**
     * Looked up once, from the cursor passed to the constructor, so a swapped-in cursor must keep
     * the same column order.
     */
    private final int idColumn;
    private ContentResolver contentResolver;
    private MediaQueryHelper queryHelper;
    private VideoSortPreference videoSortPreference;

    public VideoTakenDateCursorAdapter(Context context, int layout, Cursor cursor, AdapterOptions options) {
        super(context, layout, cursor, options, "video");

        MediaExplorerSetting.getPrefBoolean(context, "key_preference_sjis",
                false);

        idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);

        contentResolver = context.getContentResolver();
        queryHelper = MediaQueryHelper.getInstance();
        videoSortPreference = VideoSortPreference.getInstance();
    }

    // Path of the first video whose date-taken value matches the key, or null
    private String findVideoPath(Context context, String key) {
        // A null or empty key returns null at once, so rows without a date issue no query.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String result = null;

        // The video date sort preference orders the results, so "first" means first in the user's
        // chosen order.
        final int sortType = videoSortPreference.getDateSortType(context);
        // Only the DATA column is selected, so the path of the match is column 0. The key goes in
        // as a bound selection argument, not as text inside the selection string.
        final Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                    MediaStore.Video.Media.DATA
                }, queryHelper.getDateTakenColumn() + "=?", new String[] {
                    key
                }, MediaExplorerUtils.getImageSortOrder(sortType, 14));

        // A null cursor or an empty result leaves result as null.
        if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
            result = cursor.getString(0);
        }

        // The cursor is closed only after the path has been copied out of it.
        MediaExplorerUtils.closeCursor(cursor);
        return result;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        final ItemHolder holder = (ItemHolder) view.getTag();
        holder.albumArtContent.setImageDrawable(null);
        String dateTaken = cursor.getString(idColumn);
        // A row with no date gets the localized no-date label instead of a blank title.
        if (TextUtils.isEmpty(dateTaken)) {
            holder.albumName.setText(context.getString(R.string.image_file_no_takendate));
        } else {
            holder.albumName.setText(dateTaken);
        }

        // Column 0 of the group row is the lookup key. When no video matches, the content image
        // stays cleared and only its placeholder background shows.
        final String videoPath = findVideoPath(context, cursor.getString(0));
        if (null != videoPath) {
            setDefaultImageRes(MediaExplorerUtils.getMovieThumbnailRes(context));
            loadThumbnail(videoPath, holder.albumArtContent);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        final ItemHolder holder = new ItemHolder();
        holder.albumArt = (ImageView) view.findViewById(R.id.image_albumart);
        // The folder picture goes in albumArt, and the video thumbnail goes in the separate
        // albumArtContent view.
        MediaExplorerUtils.setFolderThumbnail(context, holder.albumArt);

        holder.albumArtContent = (ImageView) view.findViewById(R.id.image_albumart_content);
        holder.albumArtContent
                .setBackgroundResource(MediaExplorerUtils.getMovieThumbnailRes(context));
        holder.albumArtContent.setVisibility(View.VISIBLE);

        holder.secretIcon = (ImageView) view.findViewById(R.id.image_secret);
        // Hidden here and never touched by bindView, so it stays gone on recycled views.
        holder.secretIcon.setVisibility(View.GONE);

        holder.albumName = (TextView) view.findViewById(R.id.text_albumname);
        view.setTag(holder);
        return view;
    }

}
