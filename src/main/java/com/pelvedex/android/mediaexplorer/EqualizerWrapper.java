/*
 * Drives the platform android.media.audiofx.Equalizer entirely through reflection, looking the
 * class and its methods up by name at run time. initialize builds one equalizer for an audio
 * session and stores it in a static field shared through the single INSTANCE. Every other method
 * logs and returns early while that field is null. applyPreset selects a preset, saves its number
 * in preferences and turns the effect on or off, and getPresetCount and getPresetName read the
 * available presets. release frees the effect and clears the field. Reflection failures are
 * printed and swallowed, so callers see them only as null, -1 or 0 results.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import com.pelvedex.android.mediaexplorer.Util.Logger;

public class EqualizerWrapper {

    private static final String EQUALIZER_CLASS_NAME = "android.media.audiofx.Equalizer";
    private static final String JAPANESE_PRESET_CLASSICAL = "クラシック";
    private static final String JAPANESE_PRESET_DANCE = "ダンス";
    private static final String JAPANESE_PRESET_FLAT = "フラット";
    private static final String JAPANESE_PRESET_FOLK = "フォーク";
    private static final String JAPANESE_PRESET_HEAVY_METAL = "ヘヴィメタル";
    private static final String JAPANESE_PRESET_HIP_HOP = "ヒップホップ";
    private static final String JAPANESE_PRESET_JAZZ = "ジャズ";
    private static final String JAPANESE_PRESET_POP = "ポップ";
    private static final String JAPANESE_PRESET_ROCK = "ロック";
    private static final String JAPANESE_PRESET_NORMAL = "ノーマル";
    /**
     * Shared by every caller through INSTANCE. Each initialize call overwrites it, and release
     * sets it to null.
     */
    private static Object equalizer;
    /**
     * Eagerly created, holds no state of its own, and is returned by both initialize and
     * getInstance.
     */
    private static final EqualizerWrapper INSTANCE = new EqualizerWrapper();

    private EqualizerWrapper() {
    }

    /**
     * Acts only when the default locale equals Locale.JAPAN (ja_JP); plain "ja" does not match. It
     * maps the ten known English preset names, compared ignoring case, to their Japanese forms.
     * For example, "Heavy Metal" becomes JAPANESE_PRESET_HEAVY_METAL. Any other name, any other
     * locale, and null are returned unchanged.
     */
    private String localizePresetName(String presetName) {
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN)) {
            if ("classical".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_CLASSICAL;
            } else if ("dance".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_DANCE;
            } else if ("flat".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_FLAT;
            } else if ("folk".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_FOLK;
            } else if ("heavy metal".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_HEAVY_METAL;
            } else if ("hip hop".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_HIP_HOP;
            } else if ("jazz".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_JAZZ;
            } else if ("pop".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_POP;
            } else if ("rock".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_ROCK;
            } else if ("normal".equalsIgnoreCase(presetName)) {
                presetName = JAPANESE_PRESET_NORMAL;
            }
        }
        return presetName;
    }

    /**
     * Turns the stored effect on or off by calling its public setEnabled(boolean). Without an
     * equalizer it only logs an error.
     */
    private void setEqualizerEnabled(boolean isEnabled) {
        Method setEnabled = null;
        if (equalizer == null) {
            Logger.error("EqualizerReflect", "setEnabled FAILURE");
            return;
        }
        try {
            setEnabled = equalizer.getClass().getMethod("setEnabled", boolean.class);
            setEnabled.invoke(equalizer, isEnabled);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new equalizer for the session and returns the shared instance. If creation fails,
     * the field becomes null and later calls take their no-equalizer paths.
     */
    public static EqualizerWrapper initialize(int audioSessionId) {
        equalizer = createEqualizer(audioSessionId);
        return INSTANCE;
    }

    public static EqualizerWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for a session id of zero or less, and for any reflection failure. Otherwise it
     * calls the public (int priority, int audioSession) constructor with priority 0.
     */
    private static Object createEqualizer(int audioSessionId) {
        Object equalizer = null;
        Constructor<?> constructor = null;
        Class<?> equalizerClass = null;
        if (audioSessionId <= 0) {
            Logger.info("EqualizerReflect", "newEqualizerInstance : FAILURE");
            return null;
        }
        try {
            equalizerClass = Class.forName(EQUALIZER_CLASS_NAME);
            constructor = equalizerClass.getConstructor(new Class[] {int.class, int.class});
            constructor.setAccessible(true);
            equalizer = constructor.newInstance(0, audioSessionId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return equalizer;
    }

    public int getSavedPreset(Context context) {
        // -1 when nothing has been saved, which is also the value applyPreset stores to mean off.
        return MediaExplorerSetting.getPrefInt(context, "key_preference_equalizer", -1);
    }

    public String getPresetName(int presetNumber) {
        Method method = null;
        String presetName = null;
        if (equalizer == null) {
            Logger.info("EqualizerReflect", "getPresetName : FAILURE");
            return null;
        }
        try {
            // getDeclaredMethod searches only methods declared directly on the object's runtime
            // class.
            method = equalizer.getClass().getDeclaredMethod("getPresetName", short.class);
            // The int is narrowed to short, so large numbers wrap; for example, 32768 is passed as
            // -32768.
            presetName = (String) method.invoke(equalizer, (short) presetNumber);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // A null name from a failed call passes through localizePresetName unchanged, so the
        // caller gets null.
        return localizePresetName(presetName);
    }

    public short getPresetCount() {
        Method method;
        // -1 means there is no equalizer at all. The reset to 0 below means reflection failed.
        short numberOfPresets = -1;
        if (equalizer == null) {
            Logger.info("EqualizerReflect", "getNumberOfPresets : FAILURE");
            return numberOfPresets;
        }
        numberOfPresets = 0;
        try {
            method = equalizer.getClass().getMethod("getNumberOfPresets");
            // getNumberOfPresets returns a short, so invoke hands back a boxed Short that is
            // unboxed here.
            numberOfPresets = (Short) method.invoke(equalizer);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        Logger.info("EqualizerReflect", "getNumberOfPresets : " + numberOfPresets);

        return numberOfPresets;
    }

    /**
     * A negative presetId means off: no preset is applied, the value is still saved, and the
     * effect is disabled. An id of 0 or above is applied and the effect is enabled. If usePreset
     * fails, control jumps to the catch blocks, so nothing is saved and the enabled state is left
     * as it was.
     */
    public void applyPreset(Context context, int presetId) {
        Method method = null;
        if (equalizer == null) {
            Logger.info("EqualizerReflect", "usePreset : FAILURE");
            return;
        }
        try {
            if (presetId >= 0) {
                method = equalizer.getClass().getDeclaredMethod("usePreset", short.class);
                method.invoke(equalizer, (short) presetId);
            }
            MediaExplorerSetting.putPrefInt(context, "key_preference_equalizer",
                    presetId);
            setEqualizerEnabled(presetId >= 0);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * Frees the platform effect. The finally block clears the shared field even when the call
     * fails, so the other methods act as if no equalizer exists until initialize runs again.
     */
    public void release() {
        Method method = null;
        if (equalizer == null) {
            Logger.info("EqualizerReflect", "release : FAILURE");
            return;
        }
        try {
            method = equalizer.getClass().getMethod("release");
            method.invoke(equalizer);

            Logger.info("EqualizerReflect", "release : SUCCESS");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            equalizer = null;
        }
    }
}
