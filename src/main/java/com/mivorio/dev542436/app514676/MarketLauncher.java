/*
 * Starts view, send-to and store intents. A store link falls back to a web link, and then to a
 * short toast. Two compile-time flags pick store-specific builds; both are false here, so the two
 * store getters always return false.
 */
package com.mivorio.dev542436.app514676;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens store links and links that leave the app. The app is built for Google Play. */
public class MarketLauncher {

    /** The Amazon store build; this build is not one. */
    private static final boolean AMAZON_STORE = false;
    /** A build for another store with its own links; this build is not one. */
    private static final boolean ALTERNATE_STORE = false;

    /** Opens an in-app link with this app's activities; false when none takes it. */
    public static boolean openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to this package keeps the link inside the app. When no activity
        // matches, startActivity throws, and that becomes false.
        intent.setPackage(activity.getPackageName());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Views url; throws ActivityNotFoundException when no app can. */
    public static void openUrl(Context context, String url) {
        context.startActivity(newTaskIfNeeded(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /** The intent for an sms or smsto link: smsto sends to the number, sms views it. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme match is case-sensitive, so any scheme other than exactly "smsto" gets
        // ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    public static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    /** The Amazon path of a "details?id=<package>" sublink; "" for any other. */
    public static String getAmazonLinkPath(String sublink) {
        if (sublink.startsWith("details?id=")) {
            // Example: "details?id=x.y" gives "android?p=x.y".
            return "android?p=" + sublink.substring("details?id=".length());
        }
        return "";
    }

    public static boolean isAlternateStore() {
        return ALTERNATE_STORE;
    }

    /** The other store's link for sublink; null, as no other store is configured. */
    public static String getAlternateStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the store's link, else the web link, else says it cannot. */
    public static void openMarketLink(Context context, String marketUri, String fallbackWebUrl) {
        try {
            // Each openUrl throws ActivityNotFoundException when nothing handles the link, which
            // moves on to the next fallback.
            openUrl(context, marketUri);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallbackWebUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent newTaskIfNeeded(Context context, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as a service or the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
