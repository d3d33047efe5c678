/*
 * Tests the Dashboard_000 screen under Robolectric. setUp builds a fully started activity and
 * drains the main looper so the RecyclerView has laid out its tiles. Each test then reads the
 * tiles, clicks one, reattaches the list or drives the options menu, and checks the toolbar title,
 * the started intents or the grid's span count. The arrays activity_000_titles and
 * activity_000_classes are read as parallel by index.
 */
package com.ixlerel.dev2092.app54522;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Dashboard_000 activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Idling runs work posted during setup, such as the RecyclerView's layout pass; without it
        // getChildCount could still be zero.
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void startShowsTitledToolbarAndOneTilePerTitleInAGrid() {
        assertEquals(activity.getString(R.string.Dashboard_000_activity_title), activity.toolbar.getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Equal counts mean every tile is laid out at once, with none left off screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATileStartsTheActivityAtItsPosition() {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // Clicking the tile at index 2 must start the class named at index 2 of
        // activity_000_classes.
        list.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(classes[2], started.getComponent().getClassName());

        // A tap while a layout is pending has no position and starts nothing.
        activity.onItemClick(list.getChildAt(2), RecyclerView.NO_POSITION, 0, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheAdaptiveColumnsStayWhenTheListIsAttachedAgain() {
        int spans = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        ViewGroup parent = (ViewGroup) list.getParent();
        // Each detach, reattach and idle gives attach-time code a chance to recompute the span
        // count, and three rounds would show a count that drifts per attach; reinserting at the
        // old index keeps the sibling order.
        for (int i = 0; i < 3; i++) {
            int at = parent.indexOfChild(list);
            parent.removeView(list);
            parent.addView(list, at);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(spans, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void shareActionSendsTheAppNameAsPlainText() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        assertNotNull(share);
        activity.onOptionsItemSelected(share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action starts a chooser, so the SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
