/*
 * Compares two snapshots of a landscape category for RecyclerView's DiffUtil, indexing into each
 * snapshot's item list. Items count as the same when both title and id match, and as unchanged
 * when they are equal as a whole. A change in the category's enabled flag makes every pair differ,
 * so DiffUtil treats the whole list as replaced.
 */
package yo.host.ui.landscape;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

public final class LandscapeDiffCallback extends DiffUtil.Callback {
    private final CategoryViewItem oldState;
    private final CategoryViewItem newState;

    public LandscapeDiffCallback(CategoryViewItem old, CategoryViewItem new_) {
        super();
        this.oldState = old;
        this.newState = new_;
    }

    @Override
    public boolean areContentsTheSame (int oldItemPosition, int newItemPosition) {
        // Tested before the items, so toggling enabled redraws all rows even when their items are
        // equal.
        if (oldState.enabled != newState.enabled) return false;
        LandscapeItem oldItem = oldState.items.get(oldItemPosition);
        LandscapeItem newItem = newState.items.get(newItemPosition);
        return Intrinsics.areEqual(oldItem, newItem);
    }

    @Override
    public boolean areItemsTheSame (int oldItemPosition, int newItemPosition) {
        if (oldState.enabled != newState.enabled) return false;
        LandscapeItem oldItem = oldState.items.get(oldItemPosition);
        LandscapeItem newItem = newState.items.get(newItemPosition);
        return Intrinsics.areEqual(oldItem.title, newItem.title) && Intrinsics.areEqual(oldItem.id, newItem.id);
    }

    @Override
    public int getNewListSize() {
        return newState.items.size();
    }

    @Override
    public int getOldListSize() {
        return oldState.items.size();
    }
}
