package com.dradaria.infra.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Holds fonts and font names.
 */
public class TypefaceCache {

    private static HashMap<Integer, String> fontNames;

    /**
     * Id 0 is preloaded with the platform default. It is the fallback for every failed load.
     */
    private static HashMap<Integer, Typeface> typefaces = new HashMap<Integer, Typeface>() {
        {
            this.put(0, Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
    };

    /**
     * Loads fonts based on id from cache or from assets.
     *
     * @param context App context.
     * @param id      Font id.
     * @return Typeface font.
     */
    public synchronized static Typeface getTypeface(Context context, int id) {
        try {
            if (!typefaces.containsKey(id)) {
                // An id with no font name, or a null name map, fails here and falls back to id 0.
                // Failures are not cached, so they are retried on each call.
                typefaces.put(id, Typeface.createFromAsset(context.getAssets(), "fonts/" + fontNames.get(id)));
            }
            return typefaces.get(id);
        } catch (Exception e) {
            return typefaces.get(0);
        }
    }

    public static void setFontNames(HashMap<Integer, String> fontNames) {
        TypefaceCache.fontNames = fontNames;
    }
}
