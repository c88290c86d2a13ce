/*
 * Static reads and writes on one private preference file, fetched through TouchItApp's instance on
 * every call. Writes use apply(), which updates memory at once and saves to disk in the
 * background, so a read right after a put already sees the value.
 */
package com.example.bdm_1.touchitappstore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.bdm_1.touchitappstore.TouchItApp;
import com.example.bdm_1.touchitappstore.constants.Constants;

/**
 * The signed-in user's values, kept in the preference file Constants.APP_PREFERENCE_NAME.
 */
public class PreferenceHelper {

    private static SharedPreferences getPreferences() {
        return TouchItApp.getInstance().getSharedPreferences(Constants.APP_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key, the signed-in flag and the user id included, so the next launch shows
     * sign-in.
     */
    public static void clearPreference() {
        getPreferences().edit().clear().apply();
    }
}
