package com.mivorio.dev542436.app514676;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the ad service is not rebuilt. It shows no ad; the ad layout stays empty.
 */
public class AdManager {

    /** Would load the content ad into adLayout. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads when a page comes back (onRestart). */
    public static void refresh() {
    }
}
