/*
 * On attach, places one egg actor, egg 3 from the context's colorMapper, at fixed vector
 * coordinates inside the beacon1_mc container. It is scaled to 0.8 of the vector scale at distance
 * 50, and detach disposes it.
 */
package app.landscape.airport;

import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;
import app.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;

public class EggHuntPart extends LandscapePart {
	private EggActor egg;

	@Override
	protected void doAttach() {
		EggModel eggModel = context.colorMapper;
		float vectorScale = getVectorScale();
		DisplayObjectContainer beacon = (DisplayObjectContainer)getContainer().getChildByNameOrNull("beacon1_mc");
		Egg egg = eggModel.getEgg(3);
		EggActor actor = new EggActor(egg, getView());
		actor.setLandscapeVectorCoordinates(beacon, 308.35f, 926.75f);
		actor.setScale(0.8f * vectorScale);
		actor.setDistance(50);
		// Index 0 puts the egg behind the beacon's other children.
		beacon.addChildAt(actor, 0);
		this.egg = actor;
	}

	@Override
	protected void doDetach() {
		if (this.egg != null) {
			this.egg.dispose();
			// Cleared so a repeated detach does not dispose the actor twice.
			this.egg = null;
		}
	}
}
