package n.e.host;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Plain list adapter for debug menus; each row shows the item title in the given text view.
 */
public class MenuAdapter extends ArrayAdapter<MenuAdapter.Item> {

	public MenuAdapter(Context context, int resource, int textViewResourceId, Item[] items) {
		super(context, resource, textViewResourceId, items);
	}

	/**
	 * A row: the shown title and the command it stands for.
	 */
	public static class Item {
		public final String title;
		public final String command;

		public Item(String title, String command) {
			this.title = title;
			this.command = command;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Item whose command is read as value.
	 */
	public static class MenuItem extends Item {
		public final String value;

		public MenuItem(String title, String value) {
			super(title, value);
			this.value = value;
		}
	}
}
