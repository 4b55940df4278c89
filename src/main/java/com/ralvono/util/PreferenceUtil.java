/*
 * Offers static typed reads and writes on AppState.prefs. Every method first checks whether prefs
 * is null. If it is, the getters return their default (false for boolean, 0 for long) and the
 * setters do nothing. Each setter opens its own Editor and calls commit, which writes
 * synchronously on the calling thread.
 */
package com.ralvono.util;

import android.content.SharedPreferences;

public final class PreferenceUtil {

    /**
     * A missing key and unset prefs both give defValue, so the caller cannot tell which case
     * occurred.
     */
    public static int getInt(String key, int defValue) {
        if (AppState.prefs == null)
            return defValue;
        else return AppState.prefs.getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        if (AppState.prefs == null)
            return defValue;
        else {
            return AppState.prefs.getString(key, defValue);
        }
    }

    public static void putInt(String key, int value) {
        if (AppState.prefs != null) {
            SharedPreferences.Editor editor = AppState.prefs.edit();
            editor.putInt(key, value);
            // commit returns whether the write succeeded, but that result is discarded here, so a
            // failed write goes unnoticed.
            editor.commit();
        }

    }

    public static void putString(String key, String value) {
        if (AppState.prefs != null) {
            SharedPreferences.Editor editor = AppState.prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }

    }

    public static void putBoolean(String key, boolean value) {
        if (AppState.prefs != null) {
            SharedPreferences.Editor editor = AppState.prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * There is no default parameter. Unset prefs, a missing key and a stored false all return
     * false.
     */
    public static boolean getBoolean(String key) {
        if (AppState.prefs == null)
            return false;
        else {
            return AppState.prefs.getBoolean(key, false);
        }
    }

    /**
     * Store long value in SharePreference
     */
    public static void putLong(String key, long value) {
        if (AppState.prefs != null) {
            SharedPreferences.Editor editor = AppState.prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    /**
     * Get long value from Share Preference
     */
    public static long getLong(String key) {
        // Unset prefs, a missing key and a stored 0 all return 0, so 0 cannot be used as a
        // meaningful stored value.
        if (AppState.prefs == null)
            return 0;
        else {
            return AppState.prefs.getLong(key, 0);
        }
    }
}
