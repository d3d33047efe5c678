package com.ixlerel.dev2092.app54522;

import com.ixlerel.dev2092.app54522.databinding.ItemBinding;

/** Fills one dashboard tile. */
public interface ItemBindingUtils {
    /** Once per tile view: keeps its height at the "width:height" ratio of its width. */
    void setAspectRatio(ItemBinding binding, String aspectRatio);

    /**
     * Runs on every bind, including recycled tiles that still show an older title.
     */
    void bindTitle(ItemBinding binding, String title);
}
