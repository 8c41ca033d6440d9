/*
 * Classifies and reshapes link Uris: it checks the scheme for in-app or WebView handling, builds a
 * decoded display string, trims a trailing slash, and reduces tel: links to the bare number.
 */
package com.mivorio.dev542436.app514676;

import android.net.Uri;

/** Tests and texts for the links the web page meets. */
public class UriUtils {

    /** A link into this app ("mivorio:"). */
    public static boolean isAppLink(Uri uri) {
        // Putting the constant first means a Uri with no scheme, where getScheme() is null, gives
        // false instead of throwing.
        return "mivorio".equals(uri.getScheme());
    }

    /** Web and file pages load in the WebView; other schemes go out as intents. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The link as the user reads it, escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** url without a trailing slash. */
    public static String formatUrl(String url) {
        // Only one slash is removed, so "a//" becomes "a/". An empty string is returned as it is.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** A tel: link with the number alone (no "//" or query). */
    public static Uri getPhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        int query = number.indexOf('?');
        if (query >= 0) {
            number = number.substring(0, query);
        }
        return Uri.parse("tel:" + number);
    }
}
