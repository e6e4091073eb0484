/*
 * Contract for filtering category view items, returning the list that remains.
 */
package yo.host.ui.landscape.filter;

import java.util.List;

import yo.host.ui.landscape.view.CategoryViewItem;

public interface LandscapeFilter {
	
	public List<CategoryViewItem> filter(List<CategoryViewItem> data);
}
