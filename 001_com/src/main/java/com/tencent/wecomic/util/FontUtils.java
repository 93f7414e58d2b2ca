package com.tencent.wecomic.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.annotation.FontRes;
import androidx.core.content.res.ResourcesCompat;

/**
 * Loads typefaces from font resources.
 */
public class FontUtils {

    /**
     * Null when the font cannot be loaded, so callers keep the typeface they have.
     */
    public static Typeface loadTypeface(Context context, @FontRes int fontRes) {
        try {
            // Only a missing resource is caught. getFont may itself return null when the font
            // fails to load.
            return ResourcesCompat.getFont(context, fontRes);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
