/*
 * Drives the app end to end for a look at one screen, run through JUnit. It starts the radio
 * server and registers its media and tags. It creates a ServiceHost before the home activity so
 * binding works. It then optionally opens a page and presses a control, running services and 300
 * ms of main-looper time after each step. The outcome is printed as started activities, the latest
 * toast and the visible text. The decor view is drawn into a PNG, which relies on the native
 * graphics mode set on the class.
 */
package com.mivorio.dev542436.app514676;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import radioserver.RadioServer;

/**
 * The start example (not a test: its name does not end in Test). It starts the launcher, opens the
 * page named by -Dstart.page (simple class name) from the home list, presses the control named by
 * -Dstart.press (a view id name or a menu title), prints the screen's text and writes target/start.png.
 * The radio-server stand-in runs meanwhile, and ServiceHost runs the services the pages start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // stop runs in finally, so the server is released even when a step throws.
        RadioServer server = new RadioServer();
        server.start();
        try {
            start(server);
        } finally {
            server.stop();
        }
    }

    private void start(RadioServer server) throws Exception {
        RadioHost.registerStation();
        // Created before HomeActivity so its bind registration exists when an activity binds.
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String page = System.getProperty("start.page", "");
        String press = System.getProperty("start.press", "");

        if (!page.isEmpty()) {
            screen = open(screen, page);
            // The page's bundled track tags are registered before run, so track-info requests made
            // while services run find them.
            registerAssetTags(screen, screen.getClass().getSimpleName());
            // 300 ms covers the 100 ms player preparation that RadioHost registers.
            host.run(300);
        }
        if (!press.isEmpty()) {
            press(screen, press);
            host.run(300);
            // Takes the activity started by the press, if any; it is reported, not opened.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + describe(next));
            }
        }
        // Idling again lets toasts posted by the last step show up.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        printText(decor);
        // The decor must have been laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist; FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /** Clicks the home row of the page and starts what it opens. */
    private Activity open(Activity home, String page) {
        // The last class name ending in "." + page wins. Page "RadioActivity" would match a name
        // ending in ".RadioActivity" but not one ending in ".MyRadioActivity".
        String[] names = home.getResources().getStringArray(R.array.activity_000_classes);
        int position = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith("." + page)) {
                position = i;
            }
        }
        if (position < 0) {
            throw new IllegalArgumentException("no home entry " + page);
        }
        RecyclerView list = home.findViewById(R.id.home_list);
        // The row's view holder exists only once it is laid out. So the list scrolls there and is
        // forced through measure and layout at its current size before the holder is looked up.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();

        // The click only records the start. A null intent, one without a component, or one for
        // another package is reported, and home stays the screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(home.getPackageName())) {
            System.out.println("started: " + describe(intent));
            return home;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The started intent is passed on, so the page sees the extras the home row put in.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the tags of the page's bundled tracks (assets/<page>/...), for its track info. */
    private void registerAssetTags(Activity screen, String path) throws java.io.IOException {
        // AssetManager.list returns an empty array for a file. So every non-mp3 entry is recursed
        // into, and files end the recursion.
        String[] names = screen.getAssets().list(path);
        for (String name : names) {
            if (name.endsWith(".mp3")) {
                RadioHost.registerAssetTags(screen, path + "/" + name);
            } else {
                registerAssetTags(screen, path + "/" + name);
            }
        }
    }

    /** Clicks the view with that id name, else selects the menu item with that title. */
    private void press(Activity screen, String name) {
        // getIdentifier gives 0 for an unknown id name, which leads straight to the menu search.
        int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
        View view = id != 0 ? screen.findViewById(id) : null;
        if (view != null) {
            view.performClick();
            System.out.println("pressed: " + name);
            return;
        }
        // Runs posted main-looper work before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares characters, so a styled CharSequence title still matches.
            if (name.contentEquals(item.getTitle())) {
                // Calls the activity's handler directly instead of clicking a menu view.
                screen.onOptionsItemSelected(item);
                System.out.println("pressed menu: " + name);
                return;
            }
        }
        throw new IllegalArgumentException("no view or menu item " + name);
    }

    private static String describe(Intent intent) {
        return intent == null ? "nothing" : intent.getAction() + " " + intent.getData() + " " + intent.getComponent();
    }

    /** The WebView draws nothing here, so a bundled page's text is printed from its asset. */
    private void printWebPage(View view, String url) {
        System.out.println("[web page " + url + "]");
        // Only pages loaded from bundled assets have their text printed; any other URL gets just
        // the header line.
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return;
        }
        try (java.util.Scanner in = new java.util.Scanner(view.getContext().getAssets().open(url.substring(prefix.length())), "UTF-8")) {
            // The \A delimiter makes next() return the whole stream as one token.
            String html = in.useDelimiter("\\A").next();
            // Removes the head block and then every tag, and prints the trimmed non-blank lines.
            // Entities stay as written.
            for (String line : html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", "").split("\n")) {
                if (!line.trim().isEmpty()) {
                    System.out.println(line.trim());
                }
            }
        } catch (java.io.IOException e) {
            System.out.println("[unreadable: " + e + "]");
        }
    }

    private void printText(View view) {
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof WebView) {
            // WebView is itself a ViewGroup, so it must be tested before the ViewGroup branch;
            // otherwise its children would be walked instead.
            printWebPage(view, shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
