/*
 * Keeps five music sort choices (album, artist-album, artist, playlist and title) as ints in one
 * named preference store, each with a logged getter and setter. The values are sort menu item ids.
 * defaultInt answers name-ascending for every key, because none of these keys sorts by date. One
 * instance, created when the class loads, is shared through getInstance.
 */
package com.pelvedex.android.mediaexplorer.preferences;

import android.content.Context;

import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.PreferenceStore;
import com.pelvedex.android.mediaexplorer.Util.Logger;

public class MusicSortPreference extends PreferenceStore {

    private static final MusicSortPreference instance = new MusicSortPreference(
            "music_sort_preference");

    private MusicSortPreference(String name) {
        super(name);
    }

    public static MusicSortPreference getInstance() {
        return instance;
    }

    /**
     * Returns whatever int setAlbumSortType last stored, unchecked, or the name-ascending default.
     */
    public int getAlbumSortType(Context context) {
        int sortType = getInt(context, "music_sort_type_album");
        Logger.log("MusicSortPreference", "FolderSortType get:" + sortType);
        return sortType;
    }

    public void setAlbumSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "FolderSortType set:" + sortType);
        super.putInt(context, "music_sort_type_album", sortType);
    }

    @Override
    protected boolean defaultBoolean(String key) {
        return false;
    }

    /**
     * The artist-album order is kept under its own key, apart from the plain album order.
     */
    public int getArtistAlbumSortType(Context context) {
        int sortType = getInt(context, "music_sort_type_artist_album");
        Logger.log("MusicSortPreference", "ArtistAlbumSortType get:" + sortType);
        return sortType;
    }

    @Override
    protected int defaultInt(String key) {
        return R.id.menu_item_sort_name_up;
    }

    public void setArtistAlbumSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "ArtistAlbumSortType set:" + sortType);
        super.putInt(context, "music_sort_type_artist_album", sortType);
    }

    /**
     * Reads "music_sort_type_artist" and logs the value under the label it uses.
     */
    public int getArtistSortType(Context context) {
        int sortType = getInt(context, "music_sort_type_artist");
        Logger.log("MusicSortPreference", "DateSortType get:" + sortType);
        return sortType;
    }

    @Override
    protected String defaultString(String key) {
        return null;
    }

    public void setArtistSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "DateSortType set:" + sortType);
        super.putInt(context, "music_sort_type_artist", sortType);
    }

    /**
     * Playlist order is stored independently of the other four choices.
     */
    public int getPlaylistSortType(Context context) {
        int sortType = getInt(context, "music_sort_type_playlist");
        Logger.log("MusicSortPreference", "PlaylistSortType get:" + sortType);
        return sortType;
    }

    /**
     * Stores any int it is given; callers are expected to pass a sort menu item id.
     */
    public void setPlaylistSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "PlaylistSortType set:" + sortType);
        super.putInt(context, "music_sort_type_playlist", sortType);

    }

    /**
     * Reads "music_sort_type_title" and logs the value before returning it.
     */
    public int getTitleSortType(Context context) {
        int sortType = getInt(context, "music_sort_type_title");
        Logger.log("MusicSortPreference", "TitleSortType get:" + sortType);
        return sortType;
    }

    public void setTitleSortType(Context context, int sortType) {
        Logger.log("MusicSortPreference", "TitleSortType set:" + sortType);
        super.putInt(context, "music_sort_type_title", sortType);
    }

}
