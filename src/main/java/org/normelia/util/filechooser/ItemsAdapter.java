/*
 * Backs the chooser's RecyclerView with a list of items: setItems swaps in a new list and calls
 * notifyDataSetChanged, so every visible row is rebound. Each row is inflated from chooser_item
 * and gets the one click listener passed at construction.
 */
package org.normelia.util.filechooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.normelia.R;

/**
 * Rows of the chooser list; clicks go to the listener given at construction.
 */
class ItemsAdapter extends RecyclerView.Adapter<ItemHolder> {

    /**
     * Starts empty, so getItemCount is 0 until setItems is called.
     */
    private List<Item> items = new ArrayList<>();
    private ItemHolder.OnItemClickListener itemClickListener;

    ItemsAdapter(ItemHolder.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    void setItems(List<Item> items) {
        // The caller's list is kept by reference, not copied, so later edits to it reach the rows
        // only after another notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chooser_item, parent, false);
        return new ItemHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
