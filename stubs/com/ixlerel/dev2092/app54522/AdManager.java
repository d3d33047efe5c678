/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, leaving the ad
 * container empty.
 */
package com.ixlerel.dev2092.app54522;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void resetState() {
    }
}
