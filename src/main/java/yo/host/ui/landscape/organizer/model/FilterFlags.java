/*
 * Per-item filter flags; enabled starts true, while every other field starts false or zero.
 */
package yo.host.ui.landscape.organizer.model;

public final class FilterFlags {
    public boolean enabled = true;

    public boolean hasLock;

    public int sortOrder;

    public boolean isNew;

    public int rowIndex;

    public boolean pinned;

    public boolean hidden;
}
