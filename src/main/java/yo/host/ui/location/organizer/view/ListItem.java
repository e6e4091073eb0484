/*
 * Base for list entries, holding display flags that every subtype shares.
 */
package yo.host.ui.location.organizer.view;

public abstract class ListItem {
	public boolean isExpanded;
	public boolean isPinned;
	public boolean isSelected;
	public boolean isVisible;
}
