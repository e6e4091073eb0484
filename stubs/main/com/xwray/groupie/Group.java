package com.xwray.groupie;

/**
 * Stand-in for Groupie's Group (the Groupie library is not served here): a run of adapter items,
 * flattened; a single Item is a group of one.
 */
public interface Group {
    int getItemCount();

    Item getItem(int position);

    /** Flattened position of the item in this group, or -1. */
    int getPosition(Item item);

    void registerGroupDataObserver(GroupDataObserver observer);

    void unregisterGroupDataObserver(GroupDataObserver observer);
}
