/*
 * Sets up a dashboard screen in onCreate from overridable hooks. Style 0 gives a grid whose column
 * count comes from the screen width and the span limits, and any other style gives a single list.
 * Decoration type 1 spaces the tiles evenly, then the background, the subclass's adapter and
 * optionally a content ad are applied. Subclasses supply the adapter and the class names and
 * override only the defaults they need.
 */
package com.ixlerel.dev2092.app54522;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen of tiles: the list in the layout gets a grid or linear layout manager sized by the
 * layout hooks, the decoration, the optional background and the subclass's adapter.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (getLayoutStyle() == 0) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, computeSpans()));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        if (getDecorationType() == 1) {
            // Half the decoration size in pixels goes into the list's padding and into every side
            // of each tile, so neighbouring tiles and the outer edges are both separated by the
            // full size; for example 8dp at density 2 gives 16px, a gap of 8, and 16px between
            // tiles and at the edges.
            final int gap = Math.round(dp(getDecorationSize()) / 2);
            recyclerView.setPadding(gap, gap, gap, gap);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(gap, gap, gap, gap);
                }
            });
        }
        // Both conditions are needed, since an id of 0 names no drawable.
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }
        recyclerView.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /** As many columns as the minimum span size fits, within the span limits of this orientation. */
    private int computeSpans() {
        float widthDp = getResources().getConfiguration().screenWidthDp;
        // With a minimum span size the count is how many such columns fit, rounded down; otherwise
        // it is the fixed column count. A maximum span size raises it to the fewest columns no
        // wider than that size. Example: 400dp wide with minimum 150 gives 2, and maximum 180
        // gives ceil(2.22) = 3, so 3 before the clamp.
        int spans = getLayoutMinSpanSize() > 0 ? (int) (widthDp / getLayoutMinSpanSize()) : getLayoutColumns();
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Clamps to this orientation's maximum, but the minimum wins if it is the larger.
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected abstract ItemAdapter createAdapter();

    public abstract String[] getClassNamesArray(Context context);

    protected boolean isRootDashboard() {
        return false;
    }

    protected boolean getShowAdsOnDashboard() {
        return false;
    }

    /**
     * Default column count, also used as both orientations' span limits unless those are
     * overridden.
     */
    protected int getLayoutColumns() {
        return 2;
    }

    protected int getLayoutStyle() {
        return 0;
    }

    protected int getLayoutMinSpans() {
        return 1;
    }

    protected float getLayoutMinSpanSize() {
        return 0;
    }

    protected int getLayoutMaxSpansLandscape() {
        return getLayoutColumns();
    }

    protected int getLayoutMaxSpansPortrait() {
        return getLayoutColumns();
    }

    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    protected int getDecorationType() {
        return 0;
    }

    protected float getDecorationSize() {
        return 0;
    }

    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    protected int getBackgroundImageDrawableId() {
        return 0;
    }
}
