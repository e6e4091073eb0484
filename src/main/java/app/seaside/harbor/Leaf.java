/*
 * Pairs a leaf sprite with its sway phase, in radians.
 */
package app.seaside.harbor;

import rs.lib.mp.display.DisplayObject;

public class Leaf {
	public DisplayObject sprite;
	public float angle = 0;

	public Leaf(DisplayObject s) {
		sprite = s;
	}
}
