/*
 * Places two egg actors from the shared egg model into the town scene when the part attaches, and
 * removes and disposes them on detach. One egg goes into the "streetLife" container and the other
 * into "secondLine". The fields keep each egg with the container it was added to, so detach takes
 * it out of that same parent.
 */
package app.landscape.americana;

import app.landscape.LandscapePart;

import n.e.j.b.c.egg.Egg;

import n.e.j.b.c.egg.EggModel;

import rs.lib.mp.display.DisplayObject;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;

public class EggHuntPart extends LandscapePart {
	private DisplayObjectContainer streetLife;
	private DisplayObjectContainer secondLine;
	private EggActor egg;
	private EggActor egg2;

	protected void doAttach() {
		EggModel eggModel = this.context.eggModel;
		float scale = this.getVectorScale();
		DisplayObjectContainer streetLife = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull("streetLife");
		DisplayObject shadow = streetLife.getChildByNameOrNull("shadow");
		// The egg is inserted at the shadow's current index, which moves the shadow one slot up so
		// the egg is drawn beneath it.
		int index = streetLife.getChildren().indexOf(shadow);
		Egg eg = eggModel.getEgg(11);
		EggActor egg = new EggActor(eg, this.getView());
		egg.setLandscapeVectorCoordinates(streetLife, 570.35F, 1078.7F);
		egg.setScale(0.65F * scale);
		// A quarter turn: -1.5707964 radians is −π/2.
		egg.setRotation(-1.5707964F);
		egg.setDistance(225.0F);
		streetLife.addChildAt(egg, index);
		this.streetLife = streetLife;
		this.egg = egg;
		DisplayObjectContainer secondLine = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull("secondLine");
		DisplayObject house = secondLine.getChildByNameOrNull("second_line_house_2");
		// The same insert-below rule is used for the second egg, this time relative to
		// "second_line_house_2".
		index = secondLine.getChildren().indexOf(house);
		Egg eg2 = eggModel.getEgg(12);
		EggActor egg2 = new EggActor(eg2, this.getView());
		egg2.name = "egg2";
		egg2.setLandscapeVectorCoordinates(secondLine, 385.15F, 926.4F);
		egg2.setScale(0.65F * scale);
		egg2.setDistance(225.0F);
		secondLine.addChildAt(egg2, index);
		this.secondLine = secondLine;
		this.egg2 = egg2;
	}

	protected void doDetach() {
		// Each egg is checked on its own, so detach does nothing harmful when attach never ran or
		// the egg was already removed.
		if (this.egg != null) {
			this.streetLife.removeChild(this.egg);
			this.egg.dispose();
			this.egg = null;
		}
		if (this.egg2 != null) {
			this.secondLine.removeChild(this.egg2);
			this.egg2.dispose();
			this.egg2 = null;
		}
	}
}
