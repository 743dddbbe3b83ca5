/*
 * Wraps one SharedPreferences file, named after the package plus _preferences (the name Android's
 * default preferences use), behind typed getters and savers. getInstance builds the single
 * instance lazily from the application context.
 */
package com.oblalix.dft.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One instance over the app's SharedPreferences, taken from the application context.
 */
public class PreferenceManager {
    /**
     * AppTest clears this field by reflection between tests, so its name must stay instance.
     */
    private static PreferenceManager instance;
    private final SharedPreferences prefs;

    private PreferenceManager(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceManager getInstance(Context context) {
        if (instance == null) instance = new PreferenceManager(context.getApplicationContext());
        return instance;
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void saveInt(String key, int value) {
        // apply writes to disk in the background, while the new value is readable at once through
        // this instance.
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBool(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
