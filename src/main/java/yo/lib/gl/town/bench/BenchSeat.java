package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

/**
 * One seat of a bench. A man reserves it on his way, then occupies it while sitting; leaveTime
 * is the bench time (ms) when he gets up.
 */
public class BenchSeat {
	public final BenchPart bench;
	public final int index;
	public Man man;
	public boolean occupied = false;
	public long leaveTime = 0;

	public BenchSeat(BenchPart bench, int index) {
		this.bench = bench;
		this.index = index;
	}

	public boolean isVacant() {
		return this.man == null;
	}

	/**
	 * World x of the seat: seats share the bench's screen x range evenly, one in the middle of
	 * each slot.
	 */
	public float getX() {
		return this.bench.getSeatX(this.index);
	}
}
