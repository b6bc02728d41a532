/*
 * Binds each row of a video cursor to a list item that shows the title, a marker icon and a
 * thumbnail loaded from the file path. newView builds an ItemHolder once per view and stores it as
 * the view's tag, and bindView reads that tag back, so a view must come from newView before it is
 * bound. Column indexes are looked up once, from the cursor given to the constructor, so any later
 * cursor must keep the same column layout.
 */
package com.pelvedex.android.mediaexplorer.adapter;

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

public class VideoAlbumCursorAdapter extends MediaBaseAdapter {

    /**
     * Read once at construction, so a later change of the "key_preference_sjis" setting only
     * reaches adapters created after it.
     */
    private final boolean sjisEnabled;
    private final int titleColumn;
    private final int dataColumn;

    public VideoAlbumCursorAdapter(Context context, int layout, Cursor cursor, AdapterOptions options) {
        super(context, layout, cursor, options, "video");

        sjisEnabled = MediaExplorerSetting.getPrefBoolean(context, 
                "key_preference_sjis", false);

        cursor.getColumnIndex(MediaStore.Video.Media._ID);
        titleColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
        dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        final ItemHolder holder = (ItemHolder) view.getTag();
        // Clears the image left over from the row this recycled view showed before, so a stale
        // thumbnail does not appear while the new one loads.
        holder.albumArt.setImageDrawable(null);
        holder.dataPath = cursor.getString(dataColumn);
        if (!sjisEnabled) {
            holder.albumName
                    .setText(cursor.getString(titleColumn));
        } else {
            holder.albumName
                    .setText(MediaExplorerUtils.normalizeEncoding(cursor.getString(titleColumn)));
        }

        // With a null path the marker icon keeps the visibility it had from its last binding, and
        // no thumbnail load starts.
        if (holder.dataPath != null) {
            // A path that begins with MediaQueryHelper.secretFolderPath shows the marker; any
            // other non-null path hides it.
            if (holder.dataPath.startsWith(MediaQueryHelper.secretFolderPath)) {
                holder.secretIcon.setVisibility(View.VISIBLE);
            } else {
                holder.secretIcon.setVisibility(View.GONE);
            }

            // The fallback image resource is set before loadThumbnail is called for this row.
            setDefaultImageRes(MediaExplorerUtils.getMovieThumbnailRes(context));
            loadThumbnail(holder.dataPath, holder.albumArt);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        final ItemHolder holder = new ItemHolder();
        holder.albumArt = (ImageView) view.findViewById(R.id.image_albumart);
        // The movie placeholder is set as the background, so it still shows while the foreground
        // drawable is cleared or loading.
        holder.albumArt.setBackgroundResource(MediaExplorerUtils.getMovieThumbnailRes(context));
        holder.albumName = (TextView) view.findViewById(R.id.text_albumname);
        holder.secretIcon = (ImageView) view.findViewById(R.id.image_secret);

        view.setTag(holder);
        return view;
    }
}
