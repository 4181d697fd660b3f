/*
 * Holds one row of the chooser list. The constructor looks up the icon and name views once and
 * keeps the click listener. bind fills the views from an Item and sends a tap anywhere on the row
 * to that listener with the row's Item.
 */
package org.normelia.util.filechooser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.normelia.R;

class ItemHolder extends RecyclerView.ViewHolder {

    interface OnItemClickListener {
        void onItemClick(Item item);
    }

    private ImageView ivItemIcon;
    private TextView tvItemName;
    private OnItemClickListener itemClickListener;

    ItemHolder(View itemView, OnItemClickListener listener) {
        super(itemView);
        itemClickListener = listener;
        ivItemIcon = itemView.findViewById(R.id.item_icon_imageview);
        tvItemName = itemView.findViewById(R.id.item_name_textview);
    }

    void bind(final Item item) {
        tvItemName.setText(item.getName());
        ivItemIcon.setImageDrawable(item.getIcon());
        // Each bind replaces the row's click listener, so a recycled row reports the item it was
        // most recently bound to.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(item);
            }
        });
    }
}
