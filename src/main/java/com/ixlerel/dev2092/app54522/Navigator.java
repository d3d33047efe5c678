package com.ixlerel.dev2092.app54522;

import android.app.Activity;
import android.content.Intent;

public final class Navigator {
    private Navigator() {
    }

    /** Starts the activity of an activity_000_classes entry; a simple name is taken as in this package. */
    public static void startActivity(Activity activity, String className) {
        // No dot, or only a leading one: ".Foo" and "Foo" both become "<package>.Foo".
        if (className.indexOf('.') <= 0) {
            className = activity.getPackageName() + (className.startsWith(".") ? "" : ".") + className;
        }
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
