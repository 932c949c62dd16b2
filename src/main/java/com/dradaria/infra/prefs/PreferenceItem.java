/*
 * Binds one key of the store's SharedPreferences to a value type. On each call, get and set read
 * the store's preferences and pick the typed getter or putter by comparing the Class token. Items
 * come from PreferenceStore.createItem, which admits only the six types handled here.
 */
package com.dradaria.infra.prefs;

import android.content.SharedPreferences;

import java.util.HashSet;

public class PreferenceItem<T> {
    private PreferenceStore store;
    private final Class<T> type;
    private final String key;
    /**
     * Returned by get when the key is unset. For Integer, Float, Long and Boolean items it is
     * unboxed, so it must not be null.
     */
    private final T defaultValue;

    PreferenceItem(PreferenceStore store, Class<T> type, String key, T defaultValue) {
        this.store = store;
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public T get() {
        SharedPreferences preferences = store.getPreferences();
        Object result = null;

        if (type == String.class) {
            result = preferences.getString(key, (String) defaultValue);
        } else if (type == Integer.class) {
            result = preferences.getInt(key, (Integer) defaultValue);
        } else if (type == Float.class) {
            result = preferences.getFloat(key, (Float) defaultValue);
        } else if (type == Long.class) {
            result = preferences.getLong(key, (Long) defaultValue);
        } else if (type == Boolean.class) {
            result = preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (type == HashSet.class) {
            // Copied into a new HashSet so callers can change the result without touching the set
            // instance that SharedPreferences returned.
            result = new HashSet<>(preferences.getStringSet(key, (HashSet<String>) defaultValue));
        }
        return (T) result;
    }

    public void set(T value) {
        SharedPreferences.Editor editor = store.getPreferences().edit();

        if (type == String.class) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following get already sees the value.
            editor.putString(key, (String) value).apply();
        } else if (type == Integer.class) {
            editor.putInt(key, (Integer) value).apply();
        } else if (type == Float.class) {
            editor.putFloat(key, (Float) value).apply();
        } else if (type == Long.class) {
            editor.putLong(key, (Long) value).apply();
        } else if (type == Boolean.class) {
            editor.putBoolean(key, (Boolean) value).apply();
        } else if (type == HashSet.class) {
            editor.putStringSet(key, (HashSet<String>) value).apply();
        }
    }
}
