/*
 * Keeps a tile's generated binding alongside its root view, so the adapter binds data through the
 * binding rather than by looking up views.
 */
package com.ixlerel.dev2092.app54522;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
