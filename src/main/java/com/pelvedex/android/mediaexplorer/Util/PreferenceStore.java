/*
 * Base class for a named, private SharedPreferences file with typed get and put helpers.
 * Subclasses fix the file name through the constructor and supply per-key defaults, which are
 * returned when a key has never been stored.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferenceStore {
    /**
     * Name of the preferences file; instances with the same name share the same stored values.
     */
    private final String prefName;

    public PreferenceStore(String prefName) {
        this.prefName = prefName;
    }

    /**
     * Each put commits synchronously, blocking the calling thread until the value is written to
     * disk.
     */
    public void putInt(Context context, final String key, final int value) {
        SharedPreferences settings =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(Context context, final String key, final String string) {
        SharedPreferences settings =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, string);
        editor.commit();
    }

    public void putBoolean(Context context, final String key, final boolean bool) {
        SharedPreferences settings =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, bool);
        editor.commit();
    }

    public boolean getBoolean(Context context, final String key) {
        SharedPreferences settings =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // defaultBoolean is evaluated on every call, even when the key is stored, so subclasses
        // must return a value for any key passed here.
        return settings.getBoolean(key, defaultBoolean(key));
    }

    protected abstract boolean defaultBoolean(String key);

    public int getInt(Context context, final String key) {
        SharedPreferences settings =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultInt(key));
    }

    protected abstract int defaultInt(String key);

    public String getString(Context context, final String key) {
        SharedPreferences settings =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getString(key, defaultString(key));
    }

    protected abstract String defaultString(String key);
}
