/*
 * Plain holder for a menu entry's id, kind, position, label, check state, subtitle and tag.
 * createSeparator builds an entry with kind 1 and id and position 0. Entries from the
 * three-argument constructor get kind 0.
 */
package yo.activity;

class MenuItem2 {
	public int id;
	public int kind = 0;
	public int position = -1;
	public String label;
	public boolean checked = false;
	public String subtitle = null;
	public String tag;

	public MenuItem2(int id, int position, String label) {
		this(id, 0, position, label);
	}

	public static MenuItem2 createSeparator() {
		MenuItem2 result = new MenuItem2(0, 0, "separator");
		result.kind = 1;
		return result;
	}

	public MenuItem2(int id, int kind, int position, String label) {
		this.id = id;
		this.kind = kind;
		this.position = position;
		this.label = label;
	}
	
	public String toString() {
		return String.format("item id=" + this.id);
	}
}
