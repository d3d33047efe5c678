package com.ixlerel.dev2092.app54522;

import android.view.View;

/** A dashboard tile was tapped. */
public interface ItemClickListener {
    /**
     * view is the tile's root view; holder is the tapped tile.
     */
    void onItemClick(View view, ItemViewHolder holder);
}
