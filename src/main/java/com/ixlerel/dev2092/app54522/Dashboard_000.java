/*
 * Configures one dashboard screen as a grid of items. Its layout, decoration, ads, sharing and
 * analytics settings are returned as constants from the overridden getters to the
 * DashboardActivity base class. The adapter reports taps back to this activity. The activity maps
 * the tapped position to an activity class name from a string array and passes that name to
 * Navigator to start. Item bindings are exposed through BindingProvider as ItemBinding.
 */
package com.ixlerel.dev2092.app54522;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixlerel.dev2092.app54522.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, BindingProvider {
    private boolean transitionsEnabled = true;
    private boolean sharedElementsEnabled = true;

    /**
     * Constant true, so isRootDashboard reports this screen as the root and isParentReachable
     * always returns false.
     */
    private static final boolean rootDashboard = true;

    /**
     * Static and shared across instances; used only to ask whether a parent is reachable under the
     * "material" theme.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * Created lazily by getItemBindingUtils and, being static, then shared by every instance of
     * this activity.
     */
    private static ItemBindingUtilsImpl itemBindingUtils;

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if this dashboard is already in the task, the activities above
     * it are finished and the existing copy is brought back instead of a new one being stacked.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected ItemAdapter createAdapter() {
        // The activity is passed both as context and as the ItemClickListener, so taps on items
        // come back to onItemClick below.
        return new ItemAdapter(this, this, "16:9");
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    /**
     * These getters, through getLayoutMatchNaturalSpanSize, give the base class its grid: 4
     * columns, at least 4 spans, at most 4 spans in portrait and 5 in landscape, a minimum span
     * size of 180 and 0 for the maximum size.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Short-circuits on the root flag, so for this root dashboard the theme helper is never
     * consulted.
     */
    @Override
    protected boolean isParentReachable() {
        return !isRootDashboard() &&
                themeChecker.isParentReachable(this, "material");
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // First call on any instance creates the shared ItemBindingUtilsImpl; later calls reuse
        // it.
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    /**
     * Class.cast throws ClassCastException when the binding is not an ItemBinding, instead of
     * returning null.
     */
    public ItemBinding getBinding(ViewDataBinding binding) {
        return ItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same activity_000_classes array as getParentClassNamesArray, but through the
        // given context's resources rather than this activity's.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        // getAdapterPosition can be NO_POSITION (-1) while a layout is pending; the overload below
        // ignores it.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    /**
     * The class name is found by indexing activity_000_classes with the adapter position, so the
     * order of that array must match the order of the adapter's items.
     */
    public void onItemClick(View view, int adapterPosition, long itemId, ViewDataBinding binding) {
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String className;

        // Positions outside the class-name array are ignored, so extra adapter items and a pending
        // layout's -1 do nothing on tap.
        if (adapterPosition >= 0 && adapterPosition < classNames.length) {
            className = classNames[adapterPosition];
        } else {
            return;
        }
        if (transitionsSupported) {
            // Resolves the app_bar_layout attribute from the target activity's theme to tell
            // whether that screen uses either of the two collapsing app bar layouts.
            int appBarLayout = ThemeUtils.resolveResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
            boolean hasCollapsingToolbar =
                    appBarLayout == R.layout.collapsing_app_bar_no_image ||
                            appBarLayout == R.layout.collapsing_app_bar_with_image;
            ItemBinding dataBinding = (ItemBinding) binding;
            if (dataBinding.itemRoot != null) {
                // Transition names are keyed by item id, so id 7 gives "item_root_7" here and
                // "item_title_7" for the title below.
                ViewCompat.setTransitionName(dataBinding.itemRoot, "item_root_" + String.valueOf(itemId));
            }
            View statusBar = findViewById(android.R.id.statusBarBackground);
            View navigationBar = findViewById(android.R.id.navigationBarBackground);

            List<Pair<View, String>> pairs = new ArrayList<>(8);
            if (dataBinding.itemTitle != null) {
                ViewCompat.setTransitionName(dataBinding.itemTitle, "item_title_" + String.valueOf(itemId));
                pairs.add(Pair.create(dataBinding.itemTitle, hasCollapsingToolbar ? "collapsing_toolbar" : "toolbar"));
            }
            pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
            pairs.add(Pair.create(toolbar, "toolbar"));

            className = classNames[adapterPosition];

            pairs.toArray(new Pair[pairs.size()]);
        } else {
            className = classNames[adapterPosition];
        }

        // Both branches reach this call. Afterwards the shared navigation flag and counter in
        // AppSettings are reset to false and 0.
        Navigator.startActivity(this, className);
        AppSettings.navigationFlag = false;
        AppSettings.navigationCount = 0;
    }
}
