/*
 * Wraps the default SharedPreferences with typed getters and puts. Each put opens its own editor
 * and commits it with apply. Lists are flattened to a single string, and an integer list first
 * turns each number into its decimal text.
 */
package com.telvator.lifeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A small key-value store over the default SharedPreferences. A list is kept as one string, its
 * items joined by LIST_SEPARATOR, which StoryData.loadPlayerDataFromDB splits on.
 */
public class TinyDB {

    /**
     * No item may contain this separator, or splitting the stored string gives back more items
     * than were stored.
     */
    public static final String LIST_SEPARATOR = "\u201a\u2017\u201a";

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /** Returns "" for a key that was never stored. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public void putString(String key, String value) {
        // apply returns before the write reaches disk, but a get right after it already sees the
        // new value in memory.
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void putListString(String key, List<String> list) {
        putString(key, TextUtils.join(LIST_SEPARATOR, list));
    }

    public void putListInt(String key, List<Integer> list) {
        List<String> strings = new ArrayList<String>();
        for (Integer value : list) {
            // For an Integer this calls String.valueOf(Object), so a null element is stored as the
            // text "null" rather than rejected.
            strings.add(String.valueOf(value));
        }
        putListString(key, strings);
    }
}
