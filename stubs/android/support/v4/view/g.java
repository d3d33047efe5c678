/*
 * Stand-in for the support library's MenuItemCompat under its minified name, which no registry
 * serves: b shows a menu item's action view (the refresh progress), a hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
