/*
 * Owns one private SharedPreferences file named by the caller and hands out typed PreferenceItem
 * objects bound to it. createItem rejects any class other than String, Integer, Boolean, Float,
 * Long or HashSet with UnsupportedOperationException.
 */
package com.dradaria.infra.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class PreferenceStore {
    private SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        // Opened through the application context; MODE_PRIVATE keeps the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    protected <T> PreferenceItem<T> createItem(Class<T> tClass, String key, T defaultValue) {
        if (tClass == String.class
                || tClass == Integer.class
                || tClass == Boolean.class
                || tClass == Float.class
                || tClass == Long.class
                || tClass == HashSet.class) {
            return new PreferenceItem<>(this, tClass, key, defaultValue);
        }
        throw new UnsupportedOperationException(String.format("Persistent item of class %s is not supported", tClass.getSimpleName()));
    }
}
