package yo.lib.gl.town.lantern;

import java.util.ArrayList;

import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * The street lanterns "lantern1".."lanternN" of the "lanterns" symbol, at the given distance.
 * They swing on their hooks with the wind: the stronger the wind, the wider the swing, each
 * lantern a little out of step with the others.
 */
public class Lanterns extends LandscapePart {
	/** Widest swing, degrees, reached at WIND_FOR_MAX_SWING m/s. */
	private static final float MAX_ANGLE = 12f;
	private static final float WIND_FOR_MAX_SWING = 15f;
	/** Swing phase speed, radians per ms. */
	private static final float PHASE_SPEED = 0.004f;

	private final int count;
	private final DynamicWindModel windModel;
	private final ArrayList<DisplayObject> lanterns = new ArrayList<DisplayObject>();
	private float phase = 0f;

	private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			tick(getContext().timeline.deltaMs);
		}
	};

	public Lanterns(int count, float distance, DynamicWindModel windModel) {
		super("lanterns");
		this.count = count;
		this.windModel = windModel;
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		this.lanterns.clear();
		DisplayObjectContainer container = getContainer();
		for (int i = 1; i <= this.count; i++) {
			DisplayObject lantern = container.getChildByNameOrNull("lantern" + i);
			if (lantern != null) {
				this.lanterns.add(lantern);
			}
		}
		getContext().timeline.onTick.add(this.onTick);
	}

	@Override
	protected void doDetach() {
		getContext().timeline.onTick.remove(this.onTick);
		this.lanterns.clear();
		super.doDetach();
	}

	private void tick(long ms) {
		if (!isPlay()) {
			return;
		}
		float wind = Math.abs(this.windModel.getSpeed());
		float amplitude = MAX_ANGLE * Math.min(1f, wind / WIND_FOR_MAX_SWING);
		this.phase += PHASE_SPEED * ms;
		for (int i = 0; i < this.lanterns.size(); i++) {
			float angle = amplitude * (float) Math.sin(this.phase + i * 0.9f);
			this.lanterns.get(i).setRotation((float) Math.toRadians(angle));
		}
	}
}
