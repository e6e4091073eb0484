package yo.host.ui.landscape.organizer.model;

import androidx.annotation.NonNull;

import yo.host.ui.landscape.view.LandscapeItem;

/**
 * Wraps a LandscapeItem with its position and the two flags; index and item never change after
 * construction.
 */
public final class LandscapeItemState {
    public final int index;

    public final LandscapeItem item;

    /**
     * Returns the id of the item's category, not a display title; views compare it with their
     * category id.
     */
    public final String getTitle() {
        return this.item.category;
    }

    public boolean flagged;

    public boolean selected;

    /**
     * A flagged state reports a changed item (createFlagged after an update).
     */
    public final boolean isUpdated() {
        return this.flagged;
    }

    /**
     * A selected state reports an item gone from its list (createSelected after a delete).
     */
    public final boolean isRemoved() {
        return this.selected;
    }

    private LandscapeItemState(int index, LandscapeItem item) {
        this.index = index;
        this.item = item;
    }

    public LandscapeItemState(int index, @NonNull LandscapeItem item, boolean flagged, boolean selected) {
        this(index, item);
        this.flagged = flagged;
        this.selected = selected;
    }

    public static final Factory Companion = new Factory();

    public static LandscapeItemState createSelected(int index, @NonNull LandscapeItem itemInfo) {
        return Companion.createSelected(index, itemInfo);
    }

    public static LandscapeItemState createFlagged(int index, @NonNull LandscapeItem itemInfo) {
        return Companion.createFlagged(index, itemInfo);
    }

    /**
     * Each factory method sets exactly one flag and leaves the other false.
     */
    public static final class Factory {
        private Factory() {
        }

        /**
         * Creates state with 'selected' flag set to true.
         */
        public final LandscapeItemState createSelected(int index, @NonNull LandscapeItem itemInfo) {
            LandscapeItemState item = new LandscapeItemState(index, itemInfo);
            item.selected = true;
            return item;
        }

        /**
         * Creates state with 'flagged' flag set to true.
         */
        public final LandscapeItemState createFlagged(int index, @NonNull LandscapeItem itemInfo) {
            LandscapeItemState item = new LandscapeItemState(index, itemInfo);
            item.flagged = true;
            return item;
        }
    }
}
