/*
 * Reads the accent colour from the context's theme and returns the app's name string, for share
 * and now-playing text.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.content.res.TypedArray;

/** The app's name and colour, for the pages' share and now-playing text. */
public class AppInfo {

    /** The app theme's accent colour. */
    public static int getAccentColor(Context context) {
        // Index 0 is the only attribute requested, and a theme without it yields 0; the array is
        // recycled only after the colour has been copied out.
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * @param accentColor the value of getAccentColor; the name does not depend on it
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
