/*
 * Couples one palm clip with a Mover for its trunk sway and a LeavesController for its leaves;
 * dispose releases both.
 */
package app.seaside.harbor;

import rs.lib.mp.display.DisplayObjectContainer;
import shared.lib.anim.motion.Mover;

public class PalmPart {

	private Mover mover;
	private LeavesController leaves;
	private DisplayObjectContainer container;

	public PalmPart(DisplayObjectContainer container) {
		this.container = container;
		this.mover = new Mover(container);
		this.mover.setName(container.name);
		// Each palm gets a period between 4 and 5, so the palms do not swing in unison.
		this.mover.setPeriod((float) (4 + Math.random()));
		this.mover.setDamping(0.9f);

		this.leaves = new LeavesController(container);
	}

	public void dispose() {
		this.mover.dispose();
		this.leaves.stop();
	}

	public LeavesController getLeaves() {
		return leaves;
	}

	public Mover getMover() {
		return mover;
	}
}
