/*
 * Runs the app's settings screen and also offers public static helpers that read and write values
 * in one private shared-preferences file. On create it inflates one of two preference layouts,
 * trims the orientation list, hooks a coloration listener and, on Gingerbread or later, adds an
 * equalizer list built from the presets of an EqualizerWrapper. Each resume copies stored values
 * into the checkboxes, and each pause copies them back. The reset, equalizer and default-player
 * listeners update both the widgets and the stored keys, and reset also rewrites the list display
 * keys. Managed dialogs, chosen by numeric id, handle secret-folder passwords, confirm cache
 * deletion and show progress while a background task removes the cache directory with an rm
 * process.
 */
package com.pelvedex.android.mediaexplorer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvedex.android.mediaexplorer.Util.AlphanumericInputFilter;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.preferences.SecretFolderPreference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lifecycle order matters here: onCreate builds the preference tree and sets the equalizer field,
 * onResume fills the widgets from the private file through restoreSettings, and onPause writes the
 * widgets back through saveSettings.
 */
public class MediaExplorerSetting extends PreferenceActivity
{
    /**
     * Set by loadEqualizerEntries to the running service's wrapper when a player exists, or to a
     * freshly initialized one otherwise. It stays null below Gingerbread because
     * addEqualizerPreference returns before loading, which is why the reset and equalizer
     * listeners test it before applying a preset.
     */
    private EqualizerWrapper equalizer;
    /**
     * Reads from the same private file that every put helper writes, so values saved through
     * putPrefInt are seen here; def is returned only when the key is absent, and a key stored
     * under another type makes SharedPreferences.getInt throw ClassCastException.
     */
    public static int getPrefInt(final Context context, final String key, final int def) {
        return getPrefs(context).getInt(key, def);
    }

    public static String getPrefString(final Context context, final String key, final String def) {
        return getPrefs(context).getString(key, def);
    }

    /**
     * Blanks the audio now-playing state in a single editor, so all six keys change together: the
     * strings become empty and the id, mode and position become -1.
     */
    public static void clearNowPlaying(final Context context) {
        getPrefs(context).edit()
                         .putString("key_audio_nowplaying_file_path", "")
                         .putInt("key_audio_nowplaying_id", -1)
                         .putString("key_audio_uripath", "")
                         .putInt("key_audio_application_mode", -1)
                         .putString("key_nowplaying_sortname", "")
                         .putInt("key_nowplaying_currentposition", -1)
                         .commit();
    }

    public static boolean getPrefBoolean(final Context context, final String key, final boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    /**
     * Builds two parallel rows, row 0 holding the labels shown and row 1 the values stored, with
     * OFF/-1 at index 0 and preset n at index n + 1. For presetCount 3 it yields 4 entries:
     * OFF/-1, then the names of presets 0, 1 and 2 with values 0, 1 and 2. A count of zero or
     * below leaves only the OFF entry.
     */
    private CharSequence[][] buildEqualizerEntries(final short presetCount) {

        // Number of equalizer preset + one OFF preset is prepared
        int entryCount = (1 > presetCount) ? 1 : presetCount + 1;

        CharSequence[][] elements = new CharSequence[][] {
                new CharSequence[entryCount],   // Equalizer Preset Strings
                new CharSequence[entryCount]    // Equalizer Index Strings
        };

        // Add OFF preset
        elements[0][0] = "OFF";
        // -1 stands for OFF. equalizerChangeListener converts a choice by its list position rather
        // than by parsing this string, so both rows must keep the same order.
        elements[1][0] = String.valueOf(-1);
        // Add equalizer preset
        for (short i = 1; entryCount > i; ++i) {
            // Slot i holds preset i - 1 because slot 0 is taken by OFF. getPresetName is read from
            // the equalizer field, so loadEqualizerEntries has to assign it before this method
            // runs.
            elements[0][i] = equalizer.getPresetName(i - 1);
            elements[1][i] = String.valueOf(i - 1);
        }

        return elements;
    }

    /**
     * Resets the video now-playing keys, using 0 instead of -1 for the id and seek position, and
     * empty strings for the text keys.
     */
    public static void clearVideoNowPlaying(final Context context) {
        getPrefs(context).edit()
                         .putInt("key_video_nowplaying_videoid", 0)
                         .putString("key_video_nowplaying_uripath", "")
                         .putInt("key_video_nowplaying_seekposition", 0)
                         .putString("key_video_nowplaying_bucket", "")
                         .putString("key_video_nowplaying_date", "")
                         .commit();
    }

    /**
     * Each put helper writes one key with commit(), which saves synchronously on the calling
     * thread; resetListener calls these helpers many times in a row, and each call is a separate
     * write.
     */
    public static void putPrefInt(final Context context, final String key, final int value) {
        getPrefs(context)
                .edit()
                .putInt(key, value)
                .commit();
    }

    public static void putPrefString(final Context context, final String key, final String value) {
        getPrefs(context)
                .edit()
                .putString(key, value)
                .commit();
    }

    public static void putPrefBoolean(final Context context, final String key, final boolean value) {
        getPrefs(context)
                .edit()
                .putBoolean(key, value)
                .commit();
    }

    /**
     * Picks the wrapper before building entries: when PlaybackService reports a player, the
     * existing instance from getInstance is reused; otherwise initialize is given a session id
     * read from a throwaway MediaPlayer by readAudioSessionId. The choice is stored in the
     * equalizer field that the listeners later use.
     */
    private CharSequence[][] loadEqualizerEntries() {
        // Instance an equalizer wrapper
        if (null != PlaybackService.getPlayer()) {
            // If service is running the instance is in service
            equalizer = EqualizerWrapper.getInstance();
        }
        else {
            // If service is not running, make a temporary instance
            equalizer = EqualizerWrapper.initialize(readAudioSessionId());
        }

        // Number of equalizer preset with OFF preset is prepared
        return buildEqualizerEntries(equalizer.getPresetCount());
    }

    /**
     * On Gingerbread or later it returns whether the primary external storage is removable; on
     * older releases it returns true without asking. CacheDeleteTask combines it with the mount
     * state to choose which cache directory to delete.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isRemovableSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return StorageHelper.isStorageRemovable();
        }
        return true;
    }

    /**
     * Keeps the newer platform calls in their own class; the outer methods call it only after
     * checking the SDK level.
     */
    private static class StorageHelper {
        public static File getExternalCacheDir(Context context) {
            return context.getExternalCacheDir();
        }

        public static boolean isStorageRemovable() {
            return Environment.isExternalStorageRemovable();
        }
    }

    /**
     * On Froyo or later it returns Context.getExternalCacheDir, which can be null when external
     * storage is unavailable. Older releases build the path by hand: for a package named
     * com.example it yields <external root>/Android/data/com.example/cache/.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getCacheDir(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return StorageHelper.getExternalCacheDir(context);
        } else { 
            String dataDir = "/Android/data/" + context.getPackageName() + "/cache/";
            return new File(Environment.getExternalStorageDirectory().getPath() + dataDir);
        }
    }

    /**
     * Adds the equalizer list only on Gingerbread or later; below that, neither the list nor the
     * equalizer field is created. The list is inserted into the music category with the stored
     * preset preselected.
     */
    private void addEqualizerPreference() {
        if (Build.VERSION_CODES.GINGERBREAD > MediaExplorerUtils.getSdkVersion()) {
            return;
        }

        // Load equalizer presets
        CharSequence[][] elements = loadEqualizerEntries();

        // Register equalizer data
        if (2 <= elements.length) {

            // Prepare list preference
            ListPreference pref = new ListPreference(this);
            // restoreSettings and resetListener look up this same key, and equalizerChangeListener
            // writes it into the private file.
            pref.setKey("key_preference_equalizer");
            pref.setTitle(R.string.prefelence_equalizer_priority);
            pref.setSummary(R.string.prefelence_equalizer_priority_sum);
            pref.setDialogTitle(R.string.prefelence_equalizer_priority);
            pref.setEntries(elements[0]);
            pref.setEntryValues(elements[1]);
            int prefValue = equalizer.getSavedPreset(getApplicationContext());
            // The stored preset is zero-based with -1 meaning OFF, so adding 1 maps it onto the
            // list where index 0 is OFF; a saved 2 selects list index 3. A saved value with no
            // entry in the list falls back to index 0 (OFF).
            pref.setValueIndex((prefValue >= elements[0].length - 1 ? 0 : prefValue + 1));  // +1 for OFF preset
            pref.setOnPreferenceChangeListener(equalizerChangeListener);
            // Order 0 puts the list at the start of the music category's ordering, ahead of
            // entries with higher order values.
            pref.setOrder(0);

            // Add preference
            PreferenceCategory category = (PreferenceCategory)findPreference("key_preference_category_music");
            // Assumes the music category exists in whichever layout onCreate loaded; if
            // findPreference returned null, this call would throw.
            category.addPreference(pref);
        }
    }

    /**
     * Every static helper funnels through this named, MODE_PRIVATE file. restoreSettings and
     * saveSettings copy checkbox states between it and the on-screen preferences.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.pelvedex.android.mediaexplorer", Context.MODE_PRIVATE);
    }

    /**
     * Has to run after addPreferencesFromResource, since it looks up the coloration and
     * orientation preferences by key and uses them without a null check.
     */
    private void configureListPreferences() {
        // Coloration preference
        Preference prefConColoration = findPreference("key_preference_coloration");
        prefConColoration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                //Show toast message
                Toast.makeText(MediaExplorerSetting.this, R.string.prefelence_coloration_toast,
                        Toast.LENGTH_SHORT).show();

                // Notification to change the color conversion
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
                // LocalBroadcastManager delivers this action only to receivers registered inside
                // this process; resetListener sends the same action so that listeners react to a
                // reset as well.
                Intent intent = new Intent("setting_color_processing");
                lbm.sendBroadcast(intent);

                // Returning true lets the ListPreference store the newly chosen value.
                return true;
            }
        });
        // Change preference "Screen orientation menu"
        ListPreference prefScreen = (ListPreference) findPreference("key_preference_screenorientaion");
        // Keep only the first two orientation choices
        if (Build.VERSION_CODES.ECLAIR <= MediaExplorerUtils.getSdkVersion()) {
            // On Eclair or later only the first two labels are kept, so the loaded list needs at
            // least two entries or the indexing throws.
            CharSequence[] entries = prefScreen.getEntries();
            prefScreen.setEntries(new CharSequence[] {entries[0], entries[1]});
        }
    }

    // Load the saved values into the preferences
    private void restoreSettings()
    {
        // Set the property of preference of rotate
        CheckBoxPreference prefRotate = (CheckBoxPreference)findPreference("key_preference_rotate");
        // Each block checks for null so it can be skipped when the loaded layout lacks that key,
        // then applies the stored value or a default: rotate, wallpaper, replay dialog and finish
        // confirmation default to true; default player, brightness, album art and Shift_JIS
        // default to false.
        if (null != prefRotate) {
            prefRotate.setChecked(getPrefBoolean(this,"key_preference_rotate",true));
            prefRotate.setEnabled(true);
            prefRotate.setSelectable(true);
        }
        // Set the property of preference of default audio player
        CheckBoxPreference prefDefaultplayer = (CheckBoxPreference) findPreference("key_preference_defaultplayer");
        if (null!=prefDefaultplayer)
        {
            prefDefaultplayer.setChecked(getPrefBoolean(this,"key_preference_defaultplayer",false));    //DEFAULT：false
            // The click listener is attached here, on each resume, so that toggling the box also
            // registers or unregisters the media button receiver.
            prefDefaultplayer.setOnPreferenceClickListener(defaultPlayerClickListener);
            prefDefaultplayer.setEnabled(true);
            prefDefaultplayer.setSelectable(true);
        }

        //Set the property of preference of media playback screen display brightness
        CheckBoxPreference prefbrightness = (CheckBoxPreference)findPreference("key_preference_brightness");
        if (null!=prefbrightness)
        {
            prefbrightness.setChecked(getPrefBoolean(this,"key_preference_brightness",false));  //DEFAULT：false
        }
        // Set the property of preference of album art (always disabled)
        CheckBoxPreference prefAlbumArt = (CheckBoxPreference)findPreference("key_preference_albumart");
        if (null != prefAlbumArt) {
            prefAlbumArt.setChecked(getPrefBoolean(this,"key_preference_albumart",false));
            // Album art shows its stored value but stays disabled and unselectable, so the user
            // can't change it here.
            prefAlbumArt.setEnabled(false);
            prefAlbumArt.setSelectable(false);
        }
        // Set the property of preference of Shift_JIS support key and
        // Remove the key at Japanese environment
        CheckBoxPreference prefSjis = (CheckBoxPreference) findPreference("key_preference_sjis");
        if (null != prefSjis) {
            Locale localDefault = Locale.getDefault();
            // Locale.equals compares both language and country, so only a default of exactly
            // Japanese/Japan takes this branch; Japanese with another country or none does not.
            if (localDefault.equals(Locale.JAPAN)) {
                // Save the preference
                putPrefBoolean(this, "key_preference_sjis", false);
                // Remove the information
                prefSjis.setEnabled(false);
                prefSjis.setSelectable(false);
                // The stored value is forced to false and the box is taken out of the
                // other-options category; the setChecked after this block still runs on the
                // detached preference and reads the false just saved.
                PreferenceCategory otherOptionScreen = (PreferenceCategory) findPreference("key_prefelence_category_other");
                otherOptionScreen.removePreference(prefSjis);
            }
            else {
                prefSjis.setEnabled(true);
                prefSjis.setSelectable(true);
            }
            // Set the preference value
            prefSjis.setChecked(getPrefBoolean(this,"key_preference_sjis",false));
        }
        //Set the property of preference of wallpaper setting      (壁紙変更の設定は「ON」)
        CheckBoxPreference prefWallpaper = (CheckBoxPreference)findPreference("key_preference_wallpaper");
        if (null!=prefWallpaper)
        {
            prefWallpaper.setChecked(getPrefBoolean(this,"key_preference_wallpaper",true));
            prefWallpaper.setEnabled(true);
            prefWallpaper.setSelectable(true);
        }
        //Set the property of preference of video playback confirmation dialog setting
        CheckBoxPreference prefReplaydailog = (CheckBoxPreference)findPreference("key_preference_video_replay_dailog");
        if (null!=prefReplaydailog)
        {
            prefReplaydailog.setChecked(getPrefBoolean(this,"key_preference_video_replay_dailog",true));
            prefReplaydailog.setEnabled(true);
            prefReplaydailog.setSelectable(true);
        }
        // Set the property of preference of termination confirm
        CheckBoxPreference prefFinalConfirm = (CheckBoxPreference) findPreference("key_finish_confirm");
        if (null != prefFinalConfirm) {
            prefFinalConfirm.setChecked(getPrefBoolean(this,"key_finish_confirm",true));
            prefFinalConfirm.setEnabled(true);
            prefFinalConfirm.setSelectable(true);
        }

        // Set the preference of selected equalizer option
        ListPreference pref = (ListPreference) findPreference("key_preference_equalizer");
        if (null != pref) {
            // The stored value is zero-based with -1 for OFF, and the list has OFF at index 0.
            // With 4 entries (OFF plus 3 presets), a stored 3 fails the range check, becomes -1
            // and maps to index 0; a stored 1 passes and maps to index 2.
            int preset = MediaExplorerSetting.getPrefInt(this, "key_preference_equalizer", -1);
            CharSequence[] list = pref.getEntries();
            // Prevent erroneous values being stored (check the index range)
            if ((null != list) && (list.length - 1 <= preset)) {
                preset = -1;
                // This equalizer list is only added by addEqualizerPreference, which assigns the
                // equalizer field first, so the field is set whenever this branch runs.
                equalizer.applyPreset(this, preset);
            }
            // Add the index with OFF option
            preset++;
            pref.setValueIndex(preset);
        }
    }

    //設定値を保存する処理
    private void saveSettings()
    {
        // Save the setting of rotation function
        CheckBoxPreference rotate = (CheckBoxPreference)findPreference("key_preference_rotate");
        // Called from onPause and at the end of a reset. It writes each checkbox that exists in
        // the loaded layout into the private file, which is where restoreSettings reads it back on
        // the next resume.
        if (null != rotate) {
            putPrefBoolean(this,"key_preference_rotate",rotate.isChecked());
        }
        // Save the default player setting
        CheckBoxPreference prefDefaultplayer = (CheckBoxPreference)findPreference("key_preference_defaultplayer");
        if (null!=prefDefaultplayer)
        {
            putPrefBoolean(this,"key_preference_defaultplayer",prefDefaultplayer.isChecked());
        }
        //プリファレンスの動画再生画面輝度調整機能の保存
        CheckBoxPreference prefbrightness = (CheckBoxPreference) findPreference("key_preference_brightness");
        if (null!=prefbrightness)
        {
            putPrefBoolean(this,"key_preference_brightness",prefbrightness.isChecked());    //DEFAULT：false
        }
        // Save the album art setting
        CheckBoxPreference prefAlbumArt = (CheckBoxPreference) findPreference("key_preference_albumart");
        if (null != prefAlbumArt) {
            putPrefBoolean(this,"key_preference_albumart",prefAlbumArt.isChecked());
        }
        // プリファレンスのShift_JISのサポートキーの保存
        CheckBoxPreference prefSjis = (CheckBoxPreference) findPreference("key_preference_sjis");
        if (null != prefSjis) {
            putPrefBoolean(this,"key_preference_sjis",prefSjis.isChecked());
        }
        // プリファレンスの壁紙変更機能のキーの保存
        CheckBoxPreference prefWallpaper = (CheckBoxPreference) findPreference("key_preference_wallpaper");
        if (null != prefWallpaper) {
            putPrefBoolean(this,"key_preference_wallpaper",prefWallpaper.isChecked());
        }
        //プリファレンスの動画リプレイダイアログの保存
        CheckBoxPreference prefReplaydailog = (CheckBoxPreference) findPreference("key_preference_video_replay_dailog");
        if (null != prefReplaydailog) {
            putPrefBoolean(this,"key_preference_video_replay_dailog",prefReplaydailog.isChecked());
        }
        // Save preference of termination confirmation
        CheckBoxPreference prefFinalConfirm = (CheckBoxPreference) findPreference("key_finish_confirm");
        if (null != prefFinalConfirm) {
            putPrefBoolean(this,"key_finish_confirm",prefFinalConfirm.isChecked());
        }
        // Save push notification settings
        CheckBoxPreference prefPush = (CheckBoxPreference) findPreference("key_preference_push");
        if (null != prefPush) {
            // The push checkbox is written here and set to true by a reset, but restoreSettings
            // does not load it into the widget.
            putPrefBoolean(this,"key_preference_push",prefPush.isChecked());
        }
    }

    /**
     * The layout has to be inflated first, because configureListPreferences and
     * addEqualizerPreference find preferences by key. The resource chosen depends on
     * MediaTabActivity.isSdkUsed(), which selects between the push and no-push layouts.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int resid = MediaTabActivity.isSdkUsed() ? R.xml.preferences : R.xml.preferences_nopush;
        addPreferencesFromResource(resid);
        configureListPreferences();
        // イコライザのプリファレンス追加
        addEqualizerPreference();

        // Remove obsolete list display settings
        final SharedPreferences.Editor editor = getPrefs(getApplicationContext()).edit();
        // These older keys are removed on every create; resetListener writes the current sort and
        // display keys that sit next to them.
        editor.remove("key_video.dispmode");
        editor.remove("key_audio.sortmode");
        editor.remove("key_image.sortmode");
        editor.commit();
    }

    /**
     * Builds the managed dialogs by id: 256 checks the secret-folder password, 512 sets a new one,
     * 768 confirms cache deletion and 1024 is the progress dialog used by ProgressTask.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 256:
                // Check password
                View viewPassword = getLayoutInflater().inflate(R.layout.dialog_secret_folder_input, null);
                final EditText password = viewPassword.findViewById(R.id.password);
                // Input is restricted by AlphanumericInputFilter and capped at 8 characters by
                // LengthFilter, so the password typed can never be longer than 8 characters.
                InputFilter[] filters = {new AlphanumericInputFilter(), new InputFilter.LengthFilter(8)};
                password.setFilters(filters);
                //create pass dialog
                final AlertDialog dialogPassword = new AlertDialog.Builder(this, R.style.DialogStyle)
                        .setTitle(R.string.dialog_title_secret_folder_access)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(viewPassword)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Uncheck the check box
                                ((CheckBoxPreference)findPreference("key_secret_folder_enable")).setChecked(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //Uncheck the check box
                                ((CheckBoxPreference)findPreference("key_secret_folder_enable")).setChecked(false);
                            }
                        })
                        .show();
                // Add  Positive Button listener
                dialogPassword.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The OK button is built with a null listener, and this View listener
                        // replaces its click handling after show(). The dialog therefore stays
                        // open on a wrong password and closes only through dismiss in the match
                        // branch.
                        String inputPasswordText = password.getText().toString();
                        String currentPasswordText = SecretFolderPreference.getInstance().getSecretFolderPassword(getApplicationContext());
                        //Check the password
                        CheckBoxPreference enableness = (CheckBoxPreference)findPreference("key_secret_folder_enable");
                        // Compares the input against the stored password from
                        // SecretFolderPreference; a mismatch shows a toast and unchecks the enable
                        // box but leaves the dialog open for another try.
                        if (!currentPasswordText.equals(inputPasswordText)) {
                            // When password is incorrect show the error
                            Toast.makeText(getApplicationContext(), R.string.dialog_error_password_incorrect,
                                    Toast.LENGTH_SHORT).show();
                            // Uncheck
                            enableness.setChecked(false);
                        }
                        else {
                            // Check the check box
                            enableness.setChecked(true);
                            // Close the dialog
                            dialogPassword.dismiss();
                        }
                    }
                });
                // Cancel and the back key both uncheck the enable box, so the box stays checked
                // only after a correct password.
                dialog = dialogPassword;
                break;
            case 512:
                // Prepare a password setting dialog
                View viewNewPassword = getLayoutInflater().inflate(R.layout.dialog_secret_folder_new, null);
                final EditText newPassword = viewNewPassword.findViewById(R.id.password1);
                InputFilter[] newfilters = {new AlphanumericInputFilter(), new InputFilter.LengthFilter(8)};
                // Both fields share the same filter array, so the new password and its
                // confirmation each accept at most 8 characters.
                newPassword.setFilters(newfilters);
                //register confirm password
                final EditText confirmPassword = viewNewPassword.findViewById(R.id.password2);
                confirmPassword.setFilters(newfilters);    //パスワード入力制限
                //Confirm password dialog
                final AlertDialog dialogNewPassword = new AlertDialog.Builder(this, R.style.DialogStyle)
                        .setTitle(R.string.dialog_title_secret_folder_set)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(viewNewPassword)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uncheck the check box
                                ((CheckBoxPreference)findPreference("key_secret_folder_enable")).setChecked(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Uncheck the check box
                                ((CheckBoxPreference)findPreference("key_secret_folder_enable")).setChecked(false);
                            }
                        })
                        .show();
                // Add Poistive Button Listener
                dialogNewPassword.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Check if input both password
                        String inputPassword1 = newPassword.getText().toString();
                        String inputPassword2 = confirmPassword.getText().toString();
                        // The checks run in a fixed order: either field empty, then a mismatch,
                        // then a length under 4. Each failure shows a toast and returns with the
                        // dialog still open; "abc" twice fails on length, while "abcd1234" twice
                        // is saved.
                        if (TextUtils.isEmpty(inputPassword1) || TextUtils.isEmpty(inputPassword2)) {
                            // Show error when either password is empty
                            Toast.makeText(getApplicationContext(), R.string.dialog_error_password_empty,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //Confirm password
                        if (!inputPassword1.equals(inputPassword2)) {
                            // Show error when  password not correct
                            Toast.makeText(getApplicationContext(), R.string.dialog_error_password_not_match,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Confirm length
                        int passwordLength = inputPassword1.length();
                        if (passwordLength < 4) {
                            // Show error when password length is less than minimum
                            Toast.makeText(getApplicationContext(), R.string.dialog_error_password_length,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Store password
                        SecretFolderPreference.getInstance().setSecretFolderPassword(getApplicationContext(), inputPassword1);
                        // Enable button change password 
                        findPreference("key_secret_folder_change_password").setEnabled(true);
                        // Close the dialog
                        dialogNewPassword.dismiss();
                    }
                });
                dialog = dialogNewPassword;
                break;
            case 768:
                // OK starts the cache deletion; Cancel has an empty handler and simply lets the
                // dialog close.
                dialog = new AlertDialog.Builder(this, R.style.DialogStyle).setTitle(R.string.delete_cache_confirm_title)
                                      .setMessage(R.string.delete_cache_confirm__message)
                                      .setIcon(android.R.drawable.ic_dialog_info)
                                      .setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which){
                                                      // A new task is created on each confirmation,
                                                      // because an AsyncTask instance can be executed only
                                                      // once.
                                                      new CacheDeleteTask().execute();
                                              }
                                              })
                                      .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which){
                                              }
                                              })
                                    .create();
                break;
            case 1024:
                // The dialog can't be cancelled, so it stays up until ProgressTask.onPostExecute
                // removes it once deletion finishes.
                ProgressDialog progress = new ProgressDialog(MediaExplorerSetting.this);
                progress.setMessage(getString(R.string.progress_wait_opensaveform));
                progress.setCancelable(false);
                dialog = progress;
                break;
            default :
                // Ids other than these four fall through to the framework's default handling.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The app-wide pause notice goes out before the widget states are written into the private
        // file.
        MediaExplorerUtils.notifyPause(this);
        // Save the setting
        saveSettings();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Only the reset and delete-cache keys are handled here; the reset key opens a
        // confirmation whose OK runs resetListener.
        String selectedKey = preference.getKey();
        // Check for pull down only for  「RESET」
        if ("key_preference_initialization".equals(selectedKey)) {
            // Display the reset confirmation dialog
            MediaExplorerUtils.showConfirmDialog(this,
                    getString(R.string.init_confirm_title),
                    getString(R.string.init_confirm_message),
                    resetListener);
        }
        // Delete the disk cache
        else if ("key_preference_delete_disk_cache".equals(selectedKey)) {
            //Display the cache delete confirmation dialog
            showDialog(768);
        }
        // The superclass is called for every key, including the two handled above, and its result
        // is what this method returns.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restoring on each resume refreshes the widgets with values that other screens may have
        // changed in the private file.
        MediaExplorerUtils.notifyResume(this);
        // Restore the setting
        restoreSettings();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    //「RESET」を選択時の処理。
    DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
        // Puts every widget back to its default and then persists it. The checkbox defaults match
        // those used by restoreSettings, except push, which becomes true. Calling setChecked or
        // setValueIndex from code does not fire the preferences' change listeners, so the
        // equalizer preset and the color broadcast are applied by hand further down.
        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            //------------------------------------------------------------------------
            // Clear setting
            //------------------------------------------------------------------------
            // Set the property of preference of rotate
            CheckBoxPreference prefRotate = (CheckBoxPreference)findPreference("key_preference_rotate");
            if (null != prefRotate) {
                prefRotate.setChecked(true);
            }
            // Set the property of preference of default audio player
            CheckBoxPreference prefDefaultplayer = (CheckBoxPreference) findPreference("key_preference_defaultplayer");
            if (null != prefDefaultplayer) {
                prefDefaultplayer.setChecked(false);
            }
            // Set the property of preference of push
            CheckBoxPreference prefPush = (CheckBoxPreference) findPreference("key_preference_push");
            if (null != prefPush) {
                prefPush.setChecked(true);
            }
            //Set the property of preference of thumbnail
            ListPreference prefDurationThumbDisplayPreference = (ListPreference)findPreference("key_preference_disp");
            if (null != prefDurationThumbDisplayPreference) {
                prefDurationThumbDisplayPreference.setValueIndex(1);
            }
            // Set the property of preference of screen orientation
            ListPreference prefScreenOrientation = (ListPreference)findPreference("key_preference_screenorientaion");
            if (null != prefScreenOrientation) {
                prefScreenOrientation.setValueIndex(0);
            }
            // Set the property of preference of color conversion
            ListPreference prefColorationList = (ListPreference)findPreference("key_preference_coloration");
            if (null != prefColorationList) {
                prefColorationList.setValueIndex(0);
            }
            // Set the property of preference of album art
            CheckBoxPreference prefAlbumArt = (CheckBoxPreference)findPreference("key_preference_albumart");
            if (null != prefAlbumArt) {
                prefAlbumArt.setChecked(false);
            }
            // Set the property of preference of Shift_JIS support key
            CheckBoxPreference prefSjis = (CheckBoxPreference) findPreference("key_preference_sjis");
            if (null != prefSjis) {
                prefSjis.setChecked(false);
            }
            // Set the property of preference of wallpaper setting
            CheckBoxPreference prefWallpaper = (CheckBoxPreference)findPreference("key_preference_wallpaper");
            if (null != prefWallpaper) {
                prefWallpaper.setChecked(true);
            }
            //Set the property of preference of replay dialog setting
            CheckBoxPreference prefVideoReplay = (CheckBoxPreference)findPreference("key_preference_video_replay_dailog");
            if (null != prefVideoReplay) {
                prefVideoReplay.setChecked(true);
            }
            // 終了時の確認プリファレンスのリセット値は有効
            CheckBoxPreference prefFinalConfirm = (CheckBoxPreference) findPreference("key_finish_confirm");
            if (null != prefFinalConfirm) {
                prefFinalConfirm.setChecked(true);
            }
            // Set the property of preference of screen luminance
            CheckBoxPreference prefbrightness = (CheckBoxPreference)findPreference("key_preference_brightness");
            if (null != prefbrightness) {
                prefbrightness.setChecked(false);    //DEFAULT：false
            }
            // Reset the equalizer to the OFF option
            ListPreference prefEqualizer = (ListPreference) findPreference("key_preference_equalizer");
            if (null != prefEqualizer) {
                // Index 0 is OFF; since this does not trigger equalizerChangeListener, the stored
                // key and the live preset are set explicitly below.
                prefEqualizer.setValueIndex(0);
            }

            // Save all setting value
            saveSettings();

            //------------------------------------------------------------------------
            // Clear list display settings
            //------------------------------------------------------------------------
            putPrefInt(MediaExplorerSetting.this, "key_application_mode", 0);
            // The list display and sort keys have no widget on this screen and are written
            // straight into the private file.
            putPrefString(MediaExplorerSetting.this, "key_video.sortmode", "title");
            putPrefString(MediaExplorerSetting.this, "key_audio.sortmode", "title_key");
            putPrefString(MediaExplorerSetting.this, "key_image.sortmode", "title");
            putPrefString(MediaExplorerSetting.this, "key_video.dispmode2", "title");
            putPrefString(MediaExplorerSetting.this, "key_audio.dispmode", "title");
            putPrefString(MediaExplorerSetting.this, "key_image.dispmode", "title");
            putPrefInt(MediaExplorerSetting.this, "key_video.disptype", 0);
            putPrefInt(MediaExplorerSetting.this, "key_audio.disptype", 0);
            putPrefInt(MediaExplorerSetting.this, "key_image.disptype", 0);
            putPrefInt(MediaExplorerSetting.this, "key_audio.playmode", 512);
            putPrefInt(MediaExplorerSetting.this, "key_video.playmode", 512);
            // -1 is the stored form of OFF, matching value -1 at index 0 in buildEqualizerEntries.
            putPrefInt(MediaExplorerSetting.this, "key_preference_equalizer", -1);
            // The field stays null below Gingerbread, where no equalizer list exists.
            if (null != equalizer) {
                equalizer.applyPreset(getApplicationContext(), -1);   // Set the equalizer setting to the factory default
            }

            //Notify the finish of the initialization
            MediaExplorerUtils.showShortToast(MediaExplorerSetting.this, R.string.Initialization_complete);

            // Notify that settings have changed
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("setting_color_processing"));
        }
    };

    /**
     * イコライザープリファレンス選択変更時のリスナー
     */
    private Preference.OnPreferenceChangeListener equalizerChangeListener = new Preference.OnPreferenceChangeListener() {
        // Saves the chosen preset and applies it right away to the wrapper the screen holds.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Get selected preset
            ListPreference preEqualizer = (ListPreference)preference;
            String strValue = (String)newValue;
            // Picking OFF (value "-1", index 0) gives -1; picking the entry with value "1" (index
            // 2) gives preset 1.
            int value = preEqualizer.findIndexOfValue(strValue) - 1; // Equalizer index starts with 0 and a list index starts with 1 (0 is "OFF")
            // Save selected preset
            putPrefInt(MediaExplorerSetting.this, "key_preference_equalizer", value);
            // Set preset to equalizer
            if (null != equalizer) {
                equalizer.applyPreset(getApplicationContext(), value);
            }
            // Returning true lets the ListPreference store the selected value.
            return true;
        }
    };

    /**
     * デフォルトプレイヤークリック時の処理
     */
    Preference.OnPreferenceClickListener defaultPlayerClickListener = new Preference.OnPreferenceClickListener() {
        // By the time this listener runs, the checkbox has already toggled itself, so isChecked
        // gives the new state. That state is saved at once rather than waiting for onPause.
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            boolean prefValue = false;
            // Set the property of preference of default audio player
            CheckBoxPreference prefDefaultplayer = (CheckBoxPreference) findPreference("key_preference_defaultplayer");
            if (null != prefDefaultplayer) {
                prefValue = prefDefaultplayer.isChecked();
                putPrefBoolean(MediaExplorerSetting.this, "key_preference_defaultplayer", prefValue);
            }
            // A checked box registers the app's media button receiver, and an unchecked box
            // unregisters it.
            if (prefValue) {
                // Register a media button receiver
                MediaExplorerUtils.registerMediaButtonReceiver(MediaExplorerSetting.this);
            }
            else {
                // Unregister a media button receiver
                MediaExplorerUtils.unregisterMediaButtonReceiver();
            }
            // Returning false lets the click carry on to onPreferenceTreeClick.
            return false;
        }
    };

    /**
     * Deletes the whole cache directory, the directory included, by running rm in a separate
     * process while ProgressTask shows the wait dialog.
     */
    class CacheDeleteTask extends ProgressTask {
        private String getCacheDirPath(){
            File cacheDir;
            String externalState = Environment.getExternalStorageState();
            // When external storage is not mounted and isRemovableSupported returns true, the
            // unqualified getCacheDir() resolves to the activity's internal cache; otherwise the
            // static helper returns the external cache, which can be null.
            if (!Environment.MEDIA_MOUNTED.equals(externalState) && isRemovableSupported())
                cacheDir = getCacheDir();
            else
                cacheDir = MediaExplorerSetting.getCacheDir(MediaExplorerSetting.this);
            return cacheDir != null ? cacheDir.getPath() : null;
        }

        /**
         * Builds the argument list for ProcessBuilder without a shell, so a path containing spaces
         * stays one argument. A cache directory at /data/x/cache yields rm, -R, /data/x/cache.
         */
        private List<String> makeRemoveCommand(File file){
            String path = file.getAbsolutePath();
            List<String> command = new ArrayList<String>();
            command.add("rm");
            if(file.isDirectory())
                command.add("-R");
            // -- ends the option list, so a path starting with a dash is treated as a file name
            // rather than as options.
            if(path.startsWith("-"))
                command.add("--");
            command.add(path);
            return command;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            String pathName = getCacheDirPath();
            // A missing path, and a directory that doesn't exist, both count as success, since
            // there is nothing to delete.
            if(pathName == null)
                return true;
            File file = new File(pathName);
            if(!file.exists())
                return true;
            try {
                // waitFor blocks this background thread until rm exits. Only exit status 0 makes
                // the result true; a failed start or an interrupted wait leaves it false.
                Process process = new ProcessBuilder(makeRemoveCommand(file)).start();
                int ret = process.waitFor();
                if (ret == 0)
                    result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } 
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The message is picked before super.onPostExecute removes the progress dialog, and
            // the toast uses the application context.
            int messageId = result ? R.string.explorer_delete_success : R.string.explorer_delete_error;
            super.onPostExecute(result);
            MediaExplorerUtils.showShortToast(getApplicationContext(), messageId);
        }
    }

    /**
     * Shows progress dialog 1024 before the background work and removes it afterwards; both
     * callbacks run on the main thread.
     */
    abstract class ProgressTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showDialog(1024);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // removeDialog discards the managed dialog instead of only hiding it, so
            // onCreateDialog builds a fresh one the next time a task starts.
            removeDialog(1024);
        }
    }

    /**
     * Creates a throwaway MediaPlayer to read its audio session id. Each of the listed exceptions
     * makes the method return 0, and the finally block releases the player on every path.
     */
    private int readAudioSessionId()
    {
        MediaPlayer mp = null;
        try{
            mp = new MediaPlayer();

            // Looked up by reflection
            Method getAudioSessionIdMethod  = mp.getClass().getMethod("getAudioSessionId");
            return (Integer)getAudioSessionIdMethod.invoke(mp);
        }catch (SecurityException e) {
            e.printStackTrace();
            return 0;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 0;

        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return 0;

        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 0;

        }finally {
            if (mp != null)
                mp.release();
        }
    }
}
