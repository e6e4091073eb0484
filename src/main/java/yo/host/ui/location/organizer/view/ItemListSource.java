/*
 * Supplies the current list of items for a list to display.
 */
package yo.host.ui.location.organizer.view;

import java.util.List;

public interface ItemListSource {
	List<ListItem> getItems();
}
