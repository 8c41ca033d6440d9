/*
 * Shared base for the app's pages. onCreate lets the subclass set its layout, then installs the
 * toolbar as the action bar and shows Up when isParentReachable says so. onPostCreate then sends
 * the default swatch to onToolbarSwatchReady. Up returns to HomeActivity instead of walking the
 * back stack. Subclasses supply the abstract answers and may override the empty hooks.
 */
package com.mivorio.dev542436.app514676;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: the toolbar from layout/toolbar.xml, its title, Up to the home screen
 * and the hooks the pages fill in.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the page can get back to its parent, the home screen ("activity 000"): the
     * page is reachable from there when its class is one of the parent's entries.
     */
    public static class ParentChecker {
        /**
         * @param navKey the navigation style; "material" is the only one, so it is not read
         */
        public boolean isReachable(MivorioActivity activity, String navKey) {
            // Reachable means the page's fully qualified class name appears in the returned list.
            // A null list means not reachable.
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (activity.getClass().getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Sets the page's layout; the layout includes layout/toolbar.xml. Called by onCreate. */
    protected void setContentView() {
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The home screen's entries, the page's parent list. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup finds nothing and the
        // page gets no action bar.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is non-null here because the toolbar was just installed.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The page has built its views by now, so the swatch goes out with -1s: colours from the theme. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        // Without an installed toolbar there is no support action bar, so the window title is set
        // instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /**
     * @param toolbarColor background colour for the page's controls, -1 for none
     * @param textColor text and icon colour, -1 to take it from R.attr.toolbar_theme
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Builds the options menu; the base adds no items of its own.
     * @param baseItems whether base items are wanted; the base has none
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        // inflater and baseItems are not read; the menu goes to the activity's own
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads are ready to load; the pages reload their content ad here. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward and closes the
            // pages above it, instead of stacking a new copy. finish then also ends this page.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
