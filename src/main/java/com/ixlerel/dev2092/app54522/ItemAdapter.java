/*
 * Adapts the title array to tiles. Each new view holder gets its inflated binding, its
 * aspect-ratio listener and a click listener, and each bind only sets the title at that position
 * through the activity's binder.
 */
package com.ixlerel.dev2092.app54522;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlerel.dev2092.app54522.databinding.ItemBinding;

/**
 * One tile per entry of activity_000_titles; the activity is also the BindingProvider. Stable ids
 * keep each tile's transition names unique.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final Activity activity;
    private final ItemClickListener listener;
    private final String aspectRatio;
    private final String[] titles;

    public ItemAdapter(Activity activity, ItemClickListener listener, String aspectRatio) {
        this.activity = activity;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // getItemId returns the position as the id, which holds because the titles never change
        // after construction.
        setHasStableIds(true);
    }

    private ItemBindingUtils getBindingUtils() {
        return ((BindingProvider) activity).getItemBindingUtils();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // Done once at creation rather than on bind, since the listener it adds would otherwise
        // pile up on recycled views.
        getBindingUtils().setAspectRatio(binding, aspectRatio);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the holder captured at creation; the same holder is reused for whatever
                // position it is bound to later.
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        getBindingUtils().bindTitle((ItemBinding) holder.binding, titles[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
