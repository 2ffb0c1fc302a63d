/*
 * Each accessor opens the private preference file calvovan_reader from the given context and reads
 * or writes one key. Writes go through apply, so they return before the value reaches disk, while
 * later reads in the same process already see it.
 */
package com.calvovan.readerapi.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors over the library's shared preferences.
 */
public class PreferencesUtils {
    private static final String PREFERENCE_NAME = "calvovan_reader";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        return prefs(ctx).getString(key, defaultValue);
    }

    public static void putString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static int getInt(Context ctx, String key, int defaultValue) {
        return prefs(ctx).getInt(key, defaultValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    /**
     * An absent key reads as false; unlike getString and getInt, the caller supplies no default.
     */
    public static boolean getBoolean(Context ctx, String key) {
        return prefs(ctx).getBoolean(key, false);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }
}
