package com.xwray.groupie;

/**
 * Stand-in for Groupie's ExpandableItem: the header of an ExpandableGroup is told its group.
 */
public interface ExpandableItem {
    void setExpandableGroup(ExpandableGroup onToggleListener);
}
