package yo.lib.gl.town.bike;

import app.landscape.LandscapeView;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;

/**
 * A bicycle under its rider: build() puts the bike art into the cyclist, under his body, and
 * seats him with the "Bike" armature.
 */
public class Bike {
	public final SpriteTree spriteTree;
	public final LandscapeView landscapeView;
	public final Man cyclist;
	public final DisplayObjectContainer symbol;

	public Bike(SpriteTree spriteTree, LandscapeView landscapeView, Man cyclist, DisplayObjectContainer symbol) {
		this.spriteTree = spriteTree;
		this.landscapeView = landscapeView;
		this.cyclist = cyclist;
		this.symbol = symbol;
	}

	public void build() {
		DisplayObjectContainer container = this.cyclist.getContainer();
		container.addChildAt(this.symbol, 0);
		this.cyclist.getBody().setAnimationName("ride");
		this.cyclist.getBody().selectArmature(ManBody.BIKE_ARMATURE);
		this.cyclist.getBody().startAnimation();
		this.cyclist.canSitFront = false;
		this.cyclist.canHoldUmbrella = false;
	}
}
