package yo.lib.gl.town.cafe;

import java.util.ArrayList;

/**
 * The street cafe: its tables, two chairs each.
 */
public class Cafe {
	public final ArrayList<CafeChairLocation[]> tables = new ArrayList<CafeChairLocation[]>();

	public void addTable(CafeChairLocation left, CafeChairLocation right) {
		this.tables.add(new CafeChairLocation[] { left, right });
	}

	/**
	 * The chairs of a random table with both chairs free, or of a random table when none is.
	 */
	public CafeChairLocation[] getChairPair() {
		ArrayList<CafeChairLocation[]> free = new ArrayList<CafeChairLocation[]>();
		for (CafeChairLocation[] table : this.tables) {
			if (table[0].isVacant() && table[1].isVacant()) {
				free.add(table);
			}
		}
		ArrayList<CafeChairLocation[]> pool = free.isEmpty() ? this.tables : free;
		return pool.get((int) (Math.random() * pool.size()));
	}
}
