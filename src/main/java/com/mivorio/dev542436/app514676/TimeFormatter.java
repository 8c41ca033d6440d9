/*
 * Turns a second count into minutes and zero-padded seconds, with negative counts clamped to zero;
 * minutes never roll over into hours.
 */
package com.mivorio.dev542436.app514676;

/** Formats a playback position. */
public class TimeFormatter {
    /** Seconds as "m:ss", e.g. 75 -> "1:15". */
    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Worked example: 3725 seconds gives 62 minutes and 5 seconds, so "62:05".
        return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
    }
}
