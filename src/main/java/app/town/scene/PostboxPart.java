/*
 * Makes a tappable postbox whose flag turns between -π/2 and 0. Each tap flips switchedOn, plays a
 * switch sound panned to the postbox's screen position and sets a target angle. syncLightState
 * then hooks a ticker that turns the flag toward that target at a fixed speed. The body, flag and
 * optional snow layer are tinted from the landscape light whenever it changes.
 */
package app.town.scene;

import app.landscape.LandscapePart;
import app.landscape.LandscapeView;
import app.landscape.region.context.LandscapeDelta;
import app.timeline.TapListener;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.PointF;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.sound.SoundScript;

public class PostboxPart extends LandscapePart {
	private TapListener.TapHandler switchTapHandler = new TapListener.TapHandler() {
		@Override
		public void handle(AbstractEvent e) {
			PostboxPart.this.playSwitchSound();
			PostboxPart.this.switchedOn = !PostboxPart.this.switchedOn;
			PostboxPart.this.targetRotation = PostboxPart.this.switchedOn?0:-(float)Math.PI/2;
			syncLightState();
		}
	};
	private LibEventListener rotationTicker = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			// rotationSpeed is in radians per millisecond. At 0.0031415927, a 16 ms tick moves
			// about 0.05 rad, and the quarter turn of π/2 takes about 500 ms.
			long dt = PostboxPart.this.context.ticker.deltaMs;
			float delta = (float)dt*PostboxPart.this.rotationSpeed;
			if (PostboxPart.this.targetRotation < PostboxPart.this.flag.getRotation()) delta = -delta;
			// the next step would pass the target, so snap to it and stop ticking
			if ((delta > 0) == (PostboxPart.this.flag.getRotation() + delta > PostboxPart.this.targetRotation)) {
				// For example, with the flag at -0.02, target 0 and a step of 0.05, the next angle
				// 0.03 would pass 0, so the flag is set to exactly 0. A falling angle snaps once
				// its next value would be at or below the target.
				PostboxPart.this.flag.setRotation(PostboxPart.this.targetRotation);
				PostboxPart.this.context.ticker.onTick.remove(PostboxPart.this.rotationTicker);
				PostboxPart.this.animating = false;
				return;
			}
			PostboxPart.this.flag.setRotation(PostboxPart.this.flag.getRotation() + delta);
		}
	};
	private float[] colorTransform;
	private boolean switchedOn;
	private float targetRotation;
	private boolean animating;
	private float rotationSpeed;
	private PointF anchorPoint;
	private DisplayObject body;
	private DisplayObject snow;
	private TapListener tapListener;
	private DisplayObject flag;

	public PostboxPart(String name, float vectorScale) {
		super(name);
		this.colorTransform = ColorTransformUtil.create();
		this.switchedOn = false;
		this.targetRotation = 0;
		this.animating = false;
		this.rotationSpeed = 0.0031415927f;
		this.anchorPoint = new PointF();
		this.tapListener = new TapListener();
		setDistance(vectorScale);
	}
	private void playSwitchSound() {
		LandscapeView view = this.getView();
		SoundScript script = view.getContext().getSoundScript();
		if (script == null)
			return;
		// The container's point at local x 0 is mapped to global coordinates and then into the
		// view's own coordinates.
		this.anchorPoint.x = 0;
		PointF coord = this.getContainer().localToGlobal(this.anchorPoint);
		PointF point = view.dob.globalToLocal(coord);
		// stereo pan from -1 (left edge) to 1 (right edge)
		float pan = (point.x/view.getWidth()) * 2 - 1;
		// For a view 800 wide and point.x 200, pan is 200/800*2 - 1 = -0.5.
		script.startSound("yolib/" + "light_switch_1", 0.2f, pan, 0);
	}
	
	/**
	 * Compares the flag angle with the target, and only touches the ticker when that state differs
	 * from animating.
	 */
	private void syncLightState() {
		boolean rotating = this.flag.getRotation() != targetRotation;
		if (animating == rotating) return;
		animating = rotating;
		if (!animating) this.context.ticker.onTick.remove(this.rotationTicker);
		this.context.ticker.onTick.add(this.rotationTicker);
	}

	private void updateLight() {
		this.context.updateColorTransform(this.colorTransform, this.getDistance());
		this.body.setColorTransform(colorTransform);
		this.flag.setColorTransform(colorTransform);
		if (this.snow != null) {
			this.context.updateColorTransformForLayer(this.colorTransform, this.getDistance(), "snow");
			this.snow.setColorTransform(colorTransform);
		}
	}
	
	@Override
	protected void doAttach() {
		this.body = getContainer().getChildByNameOrNull("body");
		this.snow = null;
		this.snow = getContainer().getChildByNameOrNull("snow");
		this.flag = getContainer().getChildByNameOrNull("flag");
		// The flag starts at -π/2 on every attach. updateLight uses body and flag directly and
		// checks only snow.
		this.flag.setRotation(-(float)Math.PI/2);
		updateLight();
		getContainer().setInteractive(true);
		this.tapListener.attach(this.getContainer(), this.switchTapHandler);
	}

	@Override
	protected void doDetach() {
		// The ticker is registered only while the flag is turning, so it is removed only in that
		// case.
		if (this.animating) {
			this.context.ticker.onTick.remove(this.rotationTicker);
		}
		this.tapListener.detach();
	}
	
	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		// Tints are recomputed only when the light or everything changed.
		if (delta.allChanged || delta.lightChanged) {
			updateLight();
		}
	}
}
