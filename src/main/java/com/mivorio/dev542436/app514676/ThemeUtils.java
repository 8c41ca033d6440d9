/*
 * Resolves values from the current theme and screen configuration. A theme attribute is turned
 * into a resource id with getThemeResId, and that id is wrapped into a context with
 * getThemedContext. Colours are then read from that wrapped context with getTextColor or
 * getAccentColor. The screen helpers read only the resource configuration and display metrics.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups for the pages' toolbar colours and the grid's column count. */
public class ThemeUtils {

    /** The resource id a theme attribute points at, 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Falls back to 0, which is fully transparent, when the theme defines no primary text
        // colour.
        int color = a.getColor(0, 0);
        // The colour is read before recycle() because a TypedArray must not be used after it is
        // returned to the pool.
        a.recycle();
        return color;
    }

    /** The accent colour of a (themed) context, defaultColor when it has none. */
    public static int getAccentColor(Context themedContext, int defaultColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    public static boolean isTablet(Context context) {
        // Uses the smallest width, which does not change with rotation. A device 480dp across its
        // short side is never a tablet, whichever way it is held.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
