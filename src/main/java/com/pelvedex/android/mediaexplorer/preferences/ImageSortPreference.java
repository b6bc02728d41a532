/*
 * Stores the image sort choices as ints under four keys in one named preference store, with a
 * getter and setter per key that each log the value read or written. The stored values are sort
 * menu item ids, and defaultInt gives the id for a key that has no value yet. A single instance is
 * created when the class loads and is reached through getInstance, so every caller shares the same
 * store.
 */
package com.pelvedex.android.mediaexplorer.preferences;

import android.content.Context;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.PreferenceStore;
import com.pelvedex.android.mediaexplorer.Util.Logger;

public class ImageSortPreference extends PreferenceStore {

    /**
     * Created eagerly; the private constructor prevents a second instance over the same store
     * name.
     */
    private static final ImageSortPreference instance = new ImageSortPreference(
            "image_sort_preference");

    private ImageSortPreference(String name) {
        super(name);
    }

    public static ImageSortPreference getInstance() {
        return instance;
    }

    public int getDateSortType(Context context) {
        // Among these keys only this one defaults to the date-ascending menu id; the other three
        // default to name-ascending.
        int sortType = getInt(context, "image_sort_type_folder_date");
        Logger.log("ImageSortPreference", "DateSortType get:" + sortType);
        return sortType;
    }

    /**
     * Stores any int it is given, without checking that it is one of the sort menu ids.
     */
    public void setDateSortType(Context context, int sortType) {
        Logger.log("ImageSortPreference", "DateSortType set:" + sortType);
        super.putInt(context, "image_sort_type_folder_date", sortType);
    }

    @Override
    protected boolean defaultBoolean(String key) {
        return false;
    }

    public int getFolderSortType(Context context) {
        int sortType = getInt(context, "image_sort_type_folder");
        Logger.log("ImageSortPreference", "FolderSortType get:" + sortType);
        return sortType;
    }

    @Override
    protected int defaultInt(String key) {
        // Each key is compared with equals, so the key text must match the getters exactly. For
        // example, "image_sort_type_folder_date" gives date-ascending. Any key not listed falls
        // through to name-ascending.
        if ("image_sort_type_title".equals(key)) {
            return R.id.menu_item_sort_name_up;
        }
        if ("image_sort_type_folder".equals(key)) {
            return R.id.menu_item_sort_name_up;
        }
        if ("image_sort_type_folder_title".equals(key)) {
            return R.id.menu_item_sort_name_up;
        }
        if ("image_sort_type_folder_date".equals(key)) {
            return R.id.menu_item_sort_date_up;
        }
        return R.id.menu_item_sort_name_up;
    }

    public void setFolderSortType(Context context, int sortType) {
        Logger.log("ImageSortPreference", "FolderSortType set:" + sortType);
        super.putInt(context, "image_sort_type_folder", sortType);
    }

    /**
     * Defaults to name-ascending until setFolderTitleSortType stores another id.
     */
    public int getFolderTitleSortType(Context context) {
        int sortType = getInt(context, "image_sort_type_folder_title");
        Logger.log("ImageSortPreference", "FolderTitleSortType get:" + sortType);
        return sortType;

    }

    @Override
    protected String defaultString(String key) {
        return null;
    }

    public void setFolderTitleSortType(Context context, int sortType) {
        Logger.log("ImageSortPreference", "FolderTitleSortType set:" + sortType);
        super.putInt(context, "image_sort_type_folder_title", sortType);
    }

    /**
     * Reads "image_sort_type_title" and logs the value before returning it.
     */
    public int getTitleSortType(Context context) {
        int sortType = getInt(context, "image_sort_type_title");
        Logger.log("ImageSortPreference", "TitleSortType get:" + sortType);
        return sortType;
    }

    public void setTitleSortType(Context context, int sortType) {
        Logger.log("ImageSortPreference", "TitleSortType set:" + sortType);
        super.putInt(context, "image_sort_type_title", sortType);
    }
}
