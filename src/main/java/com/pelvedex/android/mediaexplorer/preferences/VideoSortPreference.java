/*
 * Stores the video sort choices as ints under four keys in one named preference store, with a
 * getter and setter per key that log each value. The values are sort menu item ids, with a per-key
 * default from defaultInt. The shared instance from getInstance is what
 * VideoTakenDateCursorAdapter reads when it orders its per-date video lookup.
 */
package com.pelvedex.android.mediaexplorer.preferences;

import android.content.Context;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.PreferenceStore;
import com.pelvedex.android.mediaexplorer.Util.Logger;

public class VideoSortPreference extends PreferenceStore {

    /**
     * Created eagerly; the private constructor prevents a second instance over the same store
     * name.
     */
    private static final VideoSortPreference instance = new VideoSortPreference(
            "video_sort_preference");

    private VideoSortPreference(String name) {
        super(name);
    }

    public static VideoSortPreference getInstance() {
        return instance;
    }

    /**
     * VideoTakenDateCursorAdapter.findVideoPath calls this for every row it binds, so each call
     * here also writes a log line.
     */
    public int getDateSortType(Context context) {
        int sortType = getInt(context, "video_sort_type_date");
        Logger.log("MusicSortPreference", "DateSortType get:" + sortType);
        return sortType;
    }

    public void setDateSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "DateSortType set:" + sortType);
        super.putInt(context, "video_sort_type_date", sortType);
    }

    @Override
    protected boolean defaultBoolean(String key) {
        return false;
    }

    /**
     * Defaults to name-ascending until setFolderSortType stores another id.
     */
    public int getFolderSortType(Context context) {
        final int sortType = getInt(context, "video_sort_type_folder");
        Logger.log("MusicSortPreference", "FolderSortType get:" + sortType);
        return sortType;
    }

    @Override
    protected int defaultInt(String key) {
        // Same pattern as the image store: the three title and folder keys and any unknown key
        // give name-ascending, and only "video_sort_type_date" gives date-ascending.
        if ("video_sort_type_title".equals(key)) {
            return R.id.menu_item_sort_name_up;
        }
        if ("video_sort_type_folder".equals(key)) {
            return R.id.menu_item_sort_name_up;
        }
        if ("video_sort_type_folder_title".equals(key)) {
            return R.id.menu_item_sort_name_up;
        }
        if ("video_sort_type_date".equals(key)) {
            return R.id.menu_item_sort_date_up;
        }
        return R.id.menu_item_sort_name_up;
    }

    public void setFolderSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "FolderSortType set:" + sortType);
        super.putInt(context, "video_sort_type_folder", sortType);
    }

    /**
     * Folder-title order has its own key, apart from the folder list order.
     */
    public int getFolderTitleSortType(Context context) {
        int sortType = getInt(context, "video_sort_type_folder_title");
        Logger.log("MusicSortPreference", "FolderTitleSortType get:" + sortType);
        return sortType;

    }

    @Override
    protected String defaultString(String key) {
        return null;
    }

    /**
     * Stores any int it is given, without checking that it is a sort menu id.
     */
    public void setFolderTitleSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "FolderTitleSortType set:" + sortType);
        super.putInt(context, "video_sort_type_folder_title", sortType);
    }

    /**
     * Reads "video_sort_type_title" and logs the value before returning it.
     */
    public int getTitleSortType(Context context) {
        int sortType = getInt(context, "video_sort_type_title");
        Logger.log("MusicSortPreference", "TitleSortType get:" + sortType);
        return sortType;
    }

    public void setTitleSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "TitleSortType set:" + sortType);
        super.putInt(context, "video_sort_type_title", sortType);
    }
}
