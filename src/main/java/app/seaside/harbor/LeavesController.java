/*
 * Sways the leaf sprites of one container. The constructor collects each child whose name starts
 * with 'leaf' and gives it a random starting phase, so the leaves move out of step. Every Timer
 * tick advances each phase and sets the leaf's rotation from its sine. setPlaying starts and stops
 * the Timer.
 */
package app.seaside.harbor;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

public class LeavesController {

	private DisplayObjectContainer container;
	private Timer timer;
	private Leaf[] leaves;
	private float windSpeed = 0;
	private float amplitude = 1;

	private LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {

		@Override
		public void onEvent(LibEvent e) {
			for (int i = 0; i < leaves.length; i++) {
				swayLeaf(leaves[i]);
			}
		}
	};

	public LeavesController(DisplayObjectContainer container) {
		this.container = container;
		this.timer = new Timer(25);
		this.timer.onTick.add(this.tickListener);

		//find leaves
		int n = container.getChildren().size();
		ArrayList<Leaf> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			DisplayObject child = container.getChildAt(i);
			boolean isLeaf = child.name.indexOf("leaf") == 0;
			if (!isLeaf) {
				continue;
			}
			Leaf leaf = new Leaf(child);
			leaf.angle = Math.round(Math.random() * 360);
			list.add(leaf);
		}

		this.leaves = list.toArray(new Leaf[list.size()]);
	}

	private void swayLeaf(Leaf leaf) {
		// The phase step is windSpeed*0.2 degrees in radians, so zero wind freezes a leaf at its
		// current rotation. Peak rotation is 2*amplitude degrees: an amplitude of 3.2 gives about
		// 6.4 degrees.
		leaf.angle += (windSpeed * 0.2f) * Math.PI / 180.0;
		float r = (float) (leaf.angle);
		leaf.sprite.setRotation((float) (Math.sin(r) * amplitude * Math.PI / 180f * 2));
	}

	public void stop() {
		this.setPlaying(false);
		this.timer.onTick.remove(this.tickListener);
	}

	public void setPlaying(boolean value) {
		if (value) {
			this.timer.start();
		}
		else {
			this.timer.stop();
		}
	}

	public void setWindSpeed(float value) {
		if (this.windSpeed == value) {
			return;
		}
		this.windSpeed = value;
		float absValue = Math.abs(value);

		// Below speed 4 the amplitude stays at 3.2, which equals 4*0.8, so there is no jump at 4;
		// a speed of 10 gives 8.
		this.amplitude = absValue * 0.8f;
		if (absValue < 4) this.amplitude = 1.6f * 2f;
	}
}
