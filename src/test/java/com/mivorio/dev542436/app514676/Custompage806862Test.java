/*
 * Checks Custompage806862's web view by calling the WebViewClient the page installs, which is
 * taken from the Robolectric shadow. The tests cover loading and reloading after an error, passing
 * tel and mailto links to other apps, up navigation to HomeActivity, and surviving a lost
 * renderer. Each test starts from an activity fully built by setupActivity.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Custompage806862Test {
    private Custompage806862 page;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startPage() {
        page = Robolectric.setupActivity(Custompage806862.class);
        webView = page.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsItsContentAndRefreshReloadsAfterAnError() {
        String content = page.getString(R.string.Custompage806862_webview_content);
        // The page's content string is the last thing the web view loaded.
        assertEquals(content, shadowOf(webView).getLastLoadedUrl());

        // onPageStarted is sent first, so the error arrives while that load is in progress.
        client.onPageStarted(webView, content, null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", content);
        // A connection error switches the view to about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // Refresh reports the item as handled and loads the content string again.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(content, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void telAndMailtoLinksLeaveTheWebView() {
        // Returning true means the web view does not load the link itself; a dial intent with the
        // same URI is started instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());

        // A mailto link leaves as a plain VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:studio@example.com"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:studio@example.com"), mail.getData());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        ActionBar actionBar = page.getSupportActionBar();
        // The up affordance must be on in the action bar's display options.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // Up starts HomeActivity and also finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsLostDoesNotCrash() {
        // With a null detail the client must still report the loss as handled by returning true.
        assertTrue(client.onRenderProcessGone(webView, null));

        // Back after that must not throw; finishing without an exception is the whole check.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
