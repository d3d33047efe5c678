/*
 * Small theme and screen helpers: resolving theme attributes to resource ids or colors, wrapping a
 * context in a theme, including an activity's manifest theme, and measuring the screen.
 */
package com.ixlerel.dev2092.app54522;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    /** Screens at least this wide (smallest width, dp) are tablets, whose grids adapt their columns. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private ThemeUtils() {
    }

    /** The resource id that attr points to in the context's theme, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed; an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        // The TypedArray is recycled in finally, so it goes back even if reading throws; fallback
        // covers an unset attribute.
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Unset gives 0, the same value as fully transparent black.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** A context themed as the manifest declares for that activity, or the context itself. */
    public static Context getActivityTheme(Context context, String activityClassName) {
        try {
            int theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activityClassName), 0).getThemeResource();
            // A theme of 0 means the manifest gives that activity none, so no wrapper is made.
            return theme == 0 ? context : obtainTheme(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }

    public static boolean useAdaptiveColumns(Context context) {
        // Smallest width ignores rotation, so a device keeps one answer in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static int getScreenWidthPortrait(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels, not dp: the shorter side, e.g. 1080 for a 1920 by 1080 display in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
