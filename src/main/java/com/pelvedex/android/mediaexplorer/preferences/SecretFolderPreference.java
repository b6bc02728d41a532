/*
 * Holds the secret folder state in one named preference store: a password string and a flag that
 * records whether the folder has been accessed. Going by the defaults below, the password reads as
 * null until one is set and the flag reads as false until it is written. One instance is shared
 * through getInstance.
 */
package com.pelvedex.android.mediaexplorer.preferences;

import android.content.Context;

import com.pelvedex.android.mediaexplorer.Util.PreferenceStore;

public class SecretFolderPreference extends PreferenceStore {

    private static final SecretFolderPreference instance = new SecretFolderPreference(
            "secret_folder_preference");

    private SecretFolderPreference(String name) {
        super(name);
    }

    public static SecretFolderPreference getInstance() {
        return instance;
    }

    public String getSecretFolderPassword(Context context) {
        // A null result can be used to tell that no password has been stored yet.
        return getString(context, "key_secret_folder_password");
    }

    /**
     * Written independently of the password, so setting a password does not reset this flag.
     */
    public void setSecretFolderAccessed(Context context, boolean accessed) {
        super.putBoolean(context, "key_secret_folder_accessed", accessed);
    }

    @Override
    protected boolean defaultBoolean(String key) {
        return false;
    }

    @Override
    protected int defaultInt(String key) {
        // No int keys are read here; -1 is the answer for any key.
        return -1;
    }

    public boolean isSecretFolderAccessed(Context context) {
        return getBoolean(context, "key_secret_folder_accessed");
    }

    @Override
    protected String defaultString(String key) {
        return null;
    }

    public void setSecretFolderPassword(Context context, String password) {
        super.putString(context, "key_secret_folder_password", password);
    }
}
