/*
 * Mutable pair of a selected flag and a text label.
 */
package yo.host.ui.landscape.organizer.model;

/**
 * Selection information
 */
public final class LandscapeSelection {
    public boolean selected;

    public String label;
}
