/*
 * Replaces a "stub" sprite inside the "container" child with a randomly chosen poster, scaled to
 * cover the stub and clipped to its bounds. It then tints the snow, body and container at distance
 * 205. The poster is built once per attach; context changes only re-tint.
 */
package app.landscape.parts;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.TextureSprite;

public class PosterPart extends LandscapePart {
	/**
	 * Poster sprite that takes the place of the stub inside the container.
	 */
	private TextureSprite poster;
	private float stubHeight;
	private Rectangle clipRect = new Rectangle();

	public PosterPart(String landscapeAnimationName) {
		super(landscapeAnimationName);
		
	}


	private void update() {
		updateLight();
	}
	
	/**
	 * Snow and the poster container follow their named layers, while the body uses the transform
	 * with no layer name.
	 */
	private void updateLight() {
		DisplayObject snow = this.getContainer().getChildByNameOrNull("snow");
		if (snow != null) {
			float[] cf = snow.requestColorTransform();
			this.context.computeLayerColorTransform(cf, 205, "snow");
			snow.applyColorTransform();
		}
		DisplayObject body = this.getContainer().getChildByNameOrNull("body");
		float[] cf = body.requestColorTransform();
		this.context.computeColorTransform(cf, 205);
		body.applyColorTransform();
	    
	    DisplayObject container = this.getContainer().getChildByNameOrNull("container");
	    float[] containerCf = container.requestColorTransform();
        this.context.computeLayerColorTransform(containerCf, 205, "light");
        container.applyColorTransform();
	}
	
	@Override
	protected void doAttach() {
		// The cast floors Math.random() * 10 to 0..9, so names run from Poster1 to Poster10; debug
		// builds always get Poster6.
		int posterIndex = (int)(Math.random() * 10);
		if (Flags.isDebug) posterIndex = 5;
		posterIndex = posterIndex + 1;
		String posterName = "Poster" + posterIndex;
		DisplayObjectContainer container = (DisplayObjectContainer)this.getContainer().getChildByNameOrNull("container");
		TextureSprite stub = (TextureSprite)container.getChildByNameOrNull("stub");
		this.poster = (TextureSprite)this.buildDobForKey(posterName);
		// With no sprite for that key, the stub stays in place and no tint is applied.
		if (this.poster == null) return;
		this.stubHeight = stub.getHeight();
		// Scale covers the stub: fit the height, then widen if the width falls short. For example,
		// a 200x50 stub and a 100x50 poster give 50/50 = 1, then 200/100 = 2.
		float scale = stubHeight / this.poster.getHeight();
		if (stub.getWidth() > this.poster.getWidth() * scale) {
			scale = stub.getWidth() / this.poster.getWidth();
		}
		this.poster.setScaleX(scale);
		this.poster.setScaleY(scale);
		// A random non-positive x shift shows a random horizontal slice of a poster wider than the
		// stub, and y centers the poster on the stub.
		this.poster.setX((float)(-Math.random() * (this.poster.getWidth() - stub.getWidth())));
		this.poster.setY(stub.getHeight() / 2 - this.poster.getHeight() / 2);
		container.setClipRect(this.clipRect);
		this.clipRect.setX(0); 
		this.clipRect.setY(0);
		this.clipRect.setWidth(stub.getWidth());
		this.clipRect.setHeight(stub.getHeight());
		// Inserted at index 0, ahead of the container's other children.
		container.addChildAt(this.poster, 0);
		if (stub.parent != null) container.removeChild(stub);
		this.update();
	}

	@Override
	protected void doInit() {
		this.setDistance(205);
	}
	
	@Override
	protected void doDetach() {
		
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.allChanged) this.update();
		else if (delta.lightChanged) this.updateLight();
	}
}
