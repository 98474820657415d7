package com.evlaria.link.customs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView in the app's Gotham fonts: bold text in Gotham-Bold, other text in Gotham-Book.
 */
public class TypefaceTextView extends TextView {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    public TypefaceTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // Only the bold flag from the inflated style is read, and italic is dropped; this runs
        // before setTypeface replaces the style.
        boolean bold = getTypeface() != null && getTypeface().isBold();
        String asset = bold ? "fonts/Gotham-Bold.otf" : "fonts/Gotham-Book.otf";
        Typeface font;
        // One Typeface per asset path is kept for the process, so each font file is read once even
        // when views are built on several threads.
        synchronized (CACHE) {
            font = CACHE.get(asset);
            if (font == null) {
                font = Typeface.createFromAsset(context.getAssets(), asset);
                CACHE.put(asset, font);
            }
        }
        setTypeface(font);
    }
}
