/*
 * A row that counts as a group of one; unlike Groupie's Item it has no id, no unbind and no click
 * handling.
 */
package com.xwray.groupie;

import android.view.View;

/**
 * Stand-in for Groupie's Item: one adapter row, its layout id doubling as the view type.
 */
public abstract class Item<VH extends GroupieViewHolder> implements Group {
    private GroupDataObserver parentDataObserver;

    public abstract int getLayout();

    public abstract void bind(VH viewHolder, int position);

    @SuppressWarnings("unchecked")
    public VH createViewHolder(View itemView) {
        return (VH) new GroupieViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("Wanted item at position " + position + " but an Item is a Group of size 1");
        }
        return this;
    }

    @Override
    public int getPosition(Item item) {
        return this == item ? 0 : -1;
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        this.parentDataObserver = observer;
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver observer) {
        if (this.parentDataObserver == observer) {
            this.parentDataObserver = null;
        }
    }

    public void notifyChanged() {
        if (this.parentDataObserver != null) {
            this.parentDataObserver.onItemChanged(this, 0);
        }
    }
}
