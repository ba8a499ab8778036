/*
 * Reads and writes single values in the app's private preferences file named config, opening it
 * through the application context on every call. Writes use apply, so they reach memory at once
 * and are written to disk in the background.
 */
package com.ixrilia.bipaopao.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static SharedPreferences sp() {
        return UIUtil.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        // apply returns before the disk write finishes, yet a read right after already sees the
        // new value.
        sp().edit().putBoolean(key, value).apply();
    }

    public static void saveInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static void saveString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void removeValue(String key) {
        sp().edit().remove(key).apply();
    }
}
