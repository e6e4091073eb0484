/*
 * Shows either a sweeper figure or, when info reports part 2 as enabled, an AngelPart child, and
 * keeps the sweeper, snow and ground sprites tinted for the current light. update picks the angel,
 * sets sweeper visibility and re-tints. updateLight only re-tints, and it reads the sweeper field
 * that update fills, so attach runs update first. Display-mode changes and day or full context
 * changes run update; light-only changes run updateLight.
 */
package app.landscape.parts;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import lib.android.util.PathUtils;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public class SweeperPart extends LandscapePart {
	private LandscapePart angelPart;
	private DisplayObject sweeper;
	private LibEventListener<LibEvent> lightListener = (LibEvent event) -> {
		update();
	};
	private String angelState = null;

	public SweeperPart(String landscapeAnimationName) {
		super(landscapeAnimationName);
	}
	
	/**
	 * If the sprite is a container with a "snow" child, the snow gets the "snow" layer tint and
	 * its "body" child gets the "ground" tint; otherwise the whole sprite is tinted as ground.
	 */
	private void updateGround(DisplayObject groundSprite) {
		DisplayObject snow = null;
		if (groundSprite instanceof DisplayObjectContainer) {
			snow = ((DisplayObjectContainer)groundSprite).getChildByNameOrNull("snow");
		}
		DisplayObject body = null;
		if (snow != null) {
			float[] t = snow.requestColorTransform();
			this.context.computeLayerColorTransform(t, 225, "snow");
			snow.applyColorTransform();
			body = ((DisplayObjectContainer)groundSprite).getChildByNameOrNull("body");
		} else {
			body = groundSprite;
		}
		float[] t = body.requestColorTransform();
		this.context.computeLayerColorTransform(t, 225, "ground");
		body.applyColorTransform();
	}
	
	private void update() {
		this.dob.setVisible(this.context.displayMode.isHidden() ? false : true);
		String newAngelState = this.context.getInfo().isPartEnabled(2) ? "angel" : null;
		// The angel child is rebuilt only when the state flips, so repeated updates keep the same
		// child; the old one is disposed before the new one is added.
		if (!PathUtils.areEqual(this.angelState, newAngelState)) {
			this.angelState = newAngelState;
			LandscapePart newAngelPart = null;
			if (PathUtils.areEqual(newAngelState, "angel")) {
				newAngelPart = new AngelPart("angel");
			}
			if (this.angelPart != newAngelPart) {
				if (this.angelPart != null) this.angelPart.dispose();
				this.angelPart = newAngelPart;
				if (this.angelPart != null) this.add(this.angelPart);
			}
		}
		this.sweeper = this.getContainer().getChildByNameOrNull("sweeper");
		// The sweeper is hidden while an angel stands in for it or while the display mode is
		// hidden.
		this.sweeper.setVisible(!this.context.displayMode.isHidden() && this.angelPart == null);
		updateLight();
	}
	
	private void updateLight() {
		if (this.sweeper.isVisible()) updateGround(this.sweeper);
		DisplayObject base = this.getContainer().getChildByNameOrNull("base");
		updateGround(base);
	}

	@Override
	protected void doAttach() {
		this.update();
		this.context.displayMode.onChange.addListener(this.lightListener);
	}

	@Override
	protected void doInit() {
		this.setDistance(270);
	}
	
	@Override
	protected void doDetach() {
		this.context.displayMode.onChange.removeListener(this.lightListener);
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.allChanged || delta.dayChanged) this.update();
		else if (delta.lightChanged) this.updateLight();
	}
}
