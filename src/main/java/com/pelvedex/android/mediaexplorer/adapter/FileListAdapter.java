/*
 * Shows a list of FileItems, each with its name and, when the item has an icon, that icon. Items
 * of kind 2 get their icon replaced through IconLoader. Items of kind 1 get a video thumbnail: a
 * cached drawable is used if there is one, and otherwise the video's _ID is looked up in
 * MediaStore by path and passed to GalleryThumbnailLoader. Each row's holder.path records the path
 * it is loading, so a recycled row can cancel that load before it is reused. setItems only swaps
 * the list, so the list view shows the change after the adapter's notifyDataSetChanged is called.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.GalleryThumbnailLoader;
import com.pelvedex.android.mediaexplorer.IconLoader;
import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

import java.util.ArrayList;
import java.util.List;

import com.pelvedex.android.mediaexplorer.Util.Logger;

public class FileListAdapter extends BaseAdapter {

    private Context context;
    private List<FileItem> items = new ArrayList<FileItem>();
    private IconLoader iconLoader = null;
    private GalleryThumbnailLoader videoThumbnailLoader = null;
    /**
     * A shared MediaQueryHelper instance that is checked for a cached video drawable before
     * MediaStore is queried.
     */
    private MediaQueryHelper cache;

    public FileListAdapter(Context context) {
        this.context = context;
        // The video thumbnail loader exists only on SDK ECLAIR and later. Otherwise it stays null,
        // and kind 1 items keep the icon they came with.
        if (Build.VERSION_CODES.ECLAIR <= MediaExplorerUtils.getSdkVersion()) {
            // The same 11 is passed as the second argument of getCachedDrawable in getView.
            videoThumbnailLoader = new GalleryThumbnailLoader(this.context, 11);
        }
        iconLoader = new IconLoader(context, 10);
        cache = MediaQueryHelper.getInstance();
    }

    /**
     * Clears the icon loader's cache.
     */
    public void stopLoaders() {
        if (iconLoader != null) {
            iconLoader.clearCache();
        }
    }

    /**
     * Keeps the caller's list as it is, so later changes to that list show up in getCount and
     * getView.
     */
    public void setItems(List<FileItem> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ItemHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_explorer_item, null);
            holder = new ItemHolder();
            holder.icon = (ImageView) view.findViewById(R.id.folderimage);
            holder.title = (TextView) view.findViewById(R.id.pathname);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemHolder) view.getTag();

            // Cancels the loads for the path this row showed before, so those results do not reach
            // the reused row.
            iconLoader.cancel(holder.path);
            if (videoThumbnailLoader != null) {
                videoThumbnailLoader.cancel(holder.path);
            }
        }

        MediaExplorerUtils.applyTextStyle(context, holder.title, 0);

        FileItem item = items.get(position);
        // A missing file or name shows an empty title instead of the previous row's text.
        if (item.getFile() != null && item.getFile().getName() != null) {
            holder.title.setText(item.getFile().getName());
        } else {
            holder.title.setText("");
        }
        if (item.getIcon() == null) {
            holder.icon.setVisibility(View.GONE);
        } else {
            // Visibility is set again because a recycled row may have hidden the icon for an item
            // without one.
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(item.getIcon());
            holder.icon.setClickable(false);
            // The absolute path is the key for both loaders, for the cache lookup and for the
            // MediaStore query.
            holder.path = item.getFile().getAbsolutePath();
            Logger.debug("IconText", holder.path);
            if (item.getKind() == 2) {
                iconLoader.load(holder.path, holder);
            } else if ((item.getKind() == 1) && (videoThumbnailLoader != null)) {
                // A cached drawable is shown directly and the MediaStore query is skipped.
                Drawable drawable = cache.getCachedDrawable(holder.path, 11);
                if (drawable != null) {
                    holder.icon.setImageDrawable(drawable);
                } else {
                    long id = 0;
                    ContentResolver cr = context.getContentResolver();
                    // Looks up the _ID of the video whose DATA column equals this path. The query
                    // runs inside getView.
                    Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},
                            MediaStore.Video.Media.DATA + " = ?", new String[]{holder.path}, null);
                    if (cursor != null) {
                        // With no match, no thumbnail load starts and the row keeps the item's own
                        // icon.
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            id = cursor.getLong(0);
                            videoThumbnailLoader.load(id, holder);
                        }
                        // The cursor is closed whether or not a row matched.
                        cursor.close();
                    }
                }
            }
        }

        return view;
    }

}
