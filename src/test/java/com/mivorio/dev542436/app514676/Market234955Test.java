/*
 * Calls Market234955.runIntent from HomeActivity while Robolectric checks that started intents
 * resolve, so a start only succeeds when the package manager has a match. With only a browser
 * registered for the web link, the entry falls back to that link. With nothing registered, it
 * shows a toast instead.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market234955Test {
    private Activity activity;
    private String webLink;

    @Before
    public void noStoreApp() {
        activity = Robolectric.setupActivity(HomeActivity.class);
        webLink = "http://play.google.com/store/apps/" + activity.getString(R.string.Market234955_sublink);
        // With this on, startActivity throws when no activity resolves an intent, and neither test
        // registers anything for the market scheme.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void opensTheWebLinkWhenNoStoreAppTakesTheMarketLink() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Only the web link resolves, so the market intent fails first and the fallback is used.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)), browser);

        new Market234955().runIntent(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(webLink), started.getData());
    }

    @Test
    public void saysSoWhenNoAppTakesEither() {
        new Market234955().runIntent(activity);

        // When both intents fail, the only trace is the unable_to_open_market_link toast.
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
