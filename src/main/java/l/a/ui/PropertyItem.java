package l.a.ui;

/**
 * A row of a property list: its id, its title and a summary shown under the title.
 */
public class PropertyItem {
	public final String id;
	public String title;
	public String summary;

	public PropertyItem(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
