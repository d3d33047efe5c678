/*
 * Base activity whose onCreate lets the subclass set its layout through the abstract
 * setContentView, installs the toolbar as the action bar when isToolbarEnabled allows it, shows
 * the Up arrow according to isParentReachable, tints the status bar from the theme and schedules
 * onDelayedAdLoad on the main thread. Subclasses steer the shared behaviour through the boolean
 * hooks, and the same hooks gate the menu actions: isParentReachable controls both the Up arrow
 * and its handling, and isShareActionEnabled controls both adding and handling the share item.
 */
package com.ixlerel.dev2092.app54522;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toolbar;

/**
 * Base of every screen: the content layout, the toolbar as action bar, Up and share actions, and
 * the delayed ad load.
 */
public abstract class AndromoActivity extends Activity {
    /** How long after start the ads are loaded, so they do not slow the first frame. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    protected Toolbar toolbar;
    protected boolean transitionsSupported;

    /**
     * Bound to the main looper so onDelayedAdLoad runs on the UI thread; the single Runnable
     * instance lets onDestroy cancel exactly the post made in onCreate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, since findViewById only finds views of a
        // layout already set; the subclass layout needs an R.id.toolbar view for the toolbar path
        // to apply.
        setContentView();
        // The version check comes first and short-circuits, so the content-transitions feature is
        // only queried on API 21 and later.
        transitionsSupported = Build.VERSION.SDK_INT >= 21
                && getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null and keeps whatever action bar the
            // theme gives.
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
        // getActionBar can be null, for example with a theme that has no action bar and no toolbar
        // found, so Up is only configured when one exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if (getHandleCustomWindowColor()) {
            // The colour is resolved from the current theme's colorPrimary attribute, so each
            // theme tints the status bar with its own primary colour.
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        }
        // If the activity is destroyed within the delay, onDestroy removes this post and the ad
        // load never runs.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image is loaded, so there is no palette colour: -1 for both.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so a pending ad load cannot fire on a destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
        // Also sets the activity title, so the title is kept even when no toolbar was found.
        setTitle(resId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isShareActionEnabled() {
        return false;
    }

    protected boolean isHiddenActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final so subclasses supply the retained object through
        // onRetainCustomNonConfigurationInstance; the platform hands it back through
        // getLastNonConfigurationInstance after a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
        if (addShareAction) {
            // The share item is added before the default handling runs, and it reuses R.id.share
            // so onOptionsItemSelected can recognise it.
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share)
                    .setIcon(R.drawable.ic_share_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up does not pop the back stack: it starts the dashboard and finishes this screen, and
        // only when isParentReachable is true.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        if (item.getItemId() == R.id.share && isShareActionEnabled()) {
            // Shares the app name string as plain text through a chooser titled with the share
            // label.
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            startActivity(Intent.createChooser(share, getString(R.string.share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when the app's theme family is the given one ("material"). */
        public boolean isParentReachable(Activity activity, String themeFamily) {
            // The app_theme_family resource must match the argument exactly, with case counting.
            return activity.getString(R.string.app_theme_family).equals(themeFamily);
        }
    }
}
