/*
 * Grid layout manager that chooses its span count from the RecyclerView width when ThemeUtils
 * enables adaptive columns, and otherwise uses the requested count. It holds the attached view
 * weakly and computes the count on attach; when the view has no width yet, a one-shot global
 * layout listener recomputes after layout. setSpanCount records the requested count in
 * columnCount, while computed counts go straight to the superclass, so the request stays the
 * starting point for each later computation.
 */
package com.ixlerel.dev2092.app54522;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * Weak, so the manager does not keep a view alive; it is emptied again on detach.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<RecyclerView>(null);

    /**
     * One-shot listener: it removes itself on the first global layout, then recomputes the span
     * count now that the view has a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = recyclerView;

            // Below API 16 only the older removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < 16)
            {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Goes through super so columnCount keeps the requested value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }

        public SpanCountUpdater(final RecyclerView view) {
            recyclerView = view;
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * When adaptive, tries spans from forcedSpanCount upward and keeps the one whose column width
     * is nearest a portrait column. Example: portrait width 1080 and forced 2 give 540; a
     * 1920-wide view gives differences 420, 100, 60 for spans 2 to 4, then 156 for 5, which rises,
     * so 4 is returned.
     */
    protected final int computeSpanCount(final int forcedSpanCount) {
        final RecyclerView recyclerView = viewRef.get();
        if (recyclerView == null) {
            return forcedSpanCount;
        }
        // Zero width means the view is not laid out yet; the listener recomputes later, and the
        // requested count is used meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return forcedSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveColumns(context)) {
            final int viewWidth = recyclerView.getWidth();
            final int screenWidthPortrait = ThemeUtils.getScreenWidthPortrait(context);
            final int preferredColumnWidth = screenWidthPortrait / forcedSpanCount;
            int previousDifference = Integer.MAX_VALUE;
            int closestSpanCount = forcedSpanCount;
            int smallestDifference = Integer.MAX_VALUE;
            // Try nine span counts, starting at the requested one
            for (int spanCount = forcedSpanCount; spanCount < forcedSpanCount + 9; spanCount++) {
                final int approximateColumnWidth = viewWidth / spanCount;
                final int difference = Math.abs(approximateColumnWidth - preferredColumnWidth);
                if (difference < smallestDifference) {
                    smallestDifference = difference;
                    closestSpanCount = spanCount;
                } else if (difference > previousDifference) {
                    // The difference is increasing again, stop searching;
                    return  closestSpanCount;
                }
                previousDifference = difference;
            }
            return closestSpanCount;
        } else {
            recyclerView.getWidth();
            return forcedSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        viewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        viewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered so later recomputes start from the requested count; adaptive results are
        // applied through super and leave it as it was.
        columnCount = spanCount;
    }
}
