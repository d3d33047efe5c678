package com.ixlerel.dev2092.app54522;

import android.content.Context;

/** The app's label, shared as "listening to …" when there is nothing else to share. */
public final class AppLabels {
    private AppLabels() {
    }

    /**
     * labelRes is 0 when the manifest label is a literal string rather than a resource.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
