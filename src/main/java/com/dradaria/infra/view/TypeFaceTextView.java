/*
 * Each inflating constructor reads the typeface id from the XML attributes and the theme, then
 * sets the matching Typeface from TypefaceCache. That cache keeps each font it loads from
 * fonts/<name> in assets by id and falls back to id 0 on any failure. The code-only constructor
 * reads nothing.
 */
package com.dradaria.infra.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dradaria.infra.R;

/**
 * TextView that applies the cached typeface selected by its typeface attribute.
 */
public class TypeFaceTextView extends TextView {
    public TypeFaceTextView(Context context) {
        super(context);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TypeFaceTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // The layout editor preview skips the asset lookup and shows the default typeface.
        if (isInEditMode()) return;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypeFaceTextView, 0, 0);
        int typefaceIndex = 0;

        try {
            typefaceIndex = typedArray.getInteger(R.styleable.TypeFaceTextView_typeface, 0);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even if reading fails.
            typedArray.recycle();
        }

        setTypeface(TypefaceCache.getTypeface(context, typefaceIndex));
    }

}
