/*
 * Draws an angel figure built from the "Angel" key of the "landscape/town/angel" sprite tree. It
 * is tinted as one sprite with the "light" layer transform when attached, and again on full or
 * light context changes.
 */
package app.landscape.parts;

import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;

public class AngelPart extends SpriteTreePart {
	public AngelPart(String landscapeAnimationName) {
		super("landscape/town/angel", landscapeAnimationName, null);
	}

	/**
	 * Tints the root display object as a whole rather than each named child.
	 */
	private void updateLight() {
		DisplayObject angelSprite = this.dob;
		float[] cf = angelSprite.requestColorTransform();
		this.context.computeLayerColorTransform(cf, 225, "light");
		angelSprite.applyColorTransform();
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		this.updateLight();
	}

	@Override
	protected boolean doNeedContent() {
		return true;
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree tree) {
		DisplayObjectContainer result = (DisplayObjectContainer)tree.buildDobForKey("Angel");
		return result;
	}

	@Override
	protected void doAfterAddContent() {
		
	}

	@Override
	protected void doDetach() {
		super.doDetach();
	}

	@Override
	protected void doBeforeRemoveContent() {
		
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		// Day-only or other partial changes leave the tint as it is.
		if (!delta.allChanged && !delta.lightChanged) return;
		this.updateLight();
	}
}
