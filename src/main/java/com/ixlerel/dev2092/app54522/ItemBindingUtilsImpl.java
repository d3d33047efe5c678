/*
 * Binds a tile's title and keeps its height tied to its width. On every layout, the listener
 * recomputes the height from the parsed ratio and, if it changed, sets it on the next frame.
 */
package com.ixlerel.dev2092.app54522;

import android.view.View;
import android.view.ViewGroup;

import com.ixlerel.dev2092.app54522.databinding.ItemBinding;

/** Stateless, so one instance can be shared by every dashboard. */
public class ItemBindingUtilsImpl implements ItemBindingUtils {

    public ItemBindingUtilsImpl() {
    }

    @Override
    public void setAspectRatio(ItemBinding binding, String aspectRatio) {
        String[] parts = aspectRatio.split(":");
        // "16:9" gives 9/16 = 0.5625, so a tile 320px wide gets a height of 180; the string must
        // hold two numbers split by a colon, or parsing throws.
        final float heightPerWidth = Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
        binding.itemRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final ViewGroup.LayoutParams params = v.getLayoutParams();
                final int height = Math.round((right - left) * heightPerWidth);
                // Posting only on a change lets the layout settle: once the new height applies,
                // the next pass computes the same value and stops.
                if (params != null && params.height != height) {
                    params.height = height;
                    // Not during this layout pass: the new height is applied in the next one.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setLayoutParams(params);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bindTitle(ItemBinding binding, String title) {
        binding.itemTitle.setText(title);
    }
}
