/*
 * Button whose typeface comes from the integer typeface attribute, declared in the
 * TypeFaceTextView styleable and looked up through TypefaceCache.
 */
package com.dradaria.infra.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.dradaria.infra.R;

public class TypeFaceButton extends Button {
    /**
     * Code-only constructor: it reads no attributes, so the button keeps its default typeface.
     */
    public TypeFaceButton(Context context) {
        super(context);
    }

    public TypeFaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public TypeFaceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TypeFaceButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Skipped in the layout editor preview, where the view keeps its default typeface.
        if (isInEditMode()) return;

        // With 0 for defStyleAttr and defStyleRes, only the XML attributes and the theme are read,
        // not the style passed to the constructor.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypeFaceTextView, 0, 0);
        int typefaceIndex;

        try {
            // An absent attribute yields 0, the id that TypefaceCache preloads with the default
            // typeface.
            typefaceIndex = typedArray.getInteger(R.styleable.TypeFaceTextView_typeface, 0);
        } finally {
            typedArray.recycle();
        }

        setTypeface(TypefaceCache.getTypeface(context, typefaceIndex));
    }
}
