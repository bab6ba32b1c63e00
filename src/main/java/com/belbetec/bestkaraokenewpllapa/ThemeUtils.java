/*
 * Reads single theme attributes through obtainStyledAttributes and recycles each TypedArray. When
 * the theme lacks the attribute it falls back to 0 for resource ids and to a given colour, -1 by
 * default, for colours.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, 0 if none. */
    public static int getThemeAttrResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Wraps the context so lookups resolve against themeResId, as AndromoActivity does to read
        // the toolbar theme's title colour.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTitleColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, android.R.attr.colorAccent, fallback);
    }

    /** The colour of the theme attribute, -1 if none. */
    public static int getColorAttr(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The -1 fallback is also the value of opaque white, so a caller can't tell white from a
        // missing colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
