package com.xwray.groupie;

/**
 * Stand-in for Groupie's GroupDataObserver: a parent group or the adapter hears the changes of a
 * child group through it; positions are relative to the reporting group.
 */
public interface GroupDataObserver {
    void onChanged(Group group);

    void onItemChanged(Group group, int position);

    void onItemRangeInserted(Group group, int positionStart, int itemCount);

    void onItemRangeRemoved(Group group, int positionStart, int itemCount);
}
