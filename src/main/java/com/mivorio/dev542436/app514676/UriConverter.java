/*
 * Both methods hand back the very Uri object they receive, so a caller always gets exactly what it
 * passed in.
 */
package com.mivorio.dev542436.app514676;

import android.net.Uri;

/**
 * Maps the web page's links before they leave the app. The codes the callers pass are opaque and
 * are not decoded: every link goes out as it is.
 */
public class UriConverter {

    public static Uri convert(Uri uri, int code) {
        return uri;
    }

    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
