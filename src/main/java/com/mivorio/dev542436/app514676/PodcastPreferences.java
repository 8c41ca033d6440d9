/*
 * Always answers STREAM, whatever the context holds.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;

/** Player preferences of the app. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
