/*
 * Places one egg-hunt actor on the windmill. On attach it takes egg 5 from the context's egg model
 * and wraps it in an EggActor at fixed vector coordinates inside the "windMill" child container.
 * It keeps the actor so that detach can dispose it.
 */
package app.landscape.buildings;

import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;
import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.effects.eggHunt.EggActor;

public class EggHuntPart extends LandscapePart {
	private EggActor egg;

	public EggHuntPart() {
	}

	@Override
	protected void doAttach() {
		EggModel eggModel = this.context.eggModel;
		float scale = this.getVectorScale();

		DisplayObjectContainer container = (DisplayObjectContainer)this.getContainer().getChildByNameOrNull("windMill");
		Egg egg = eggModel.getEgg(5);
		EggActor actor = new EggActor(egg, getView());
		actor.setLandscapeVectorCoordinates(container, 277.75f, 903.5f);
		// The scale is 0.65 of the vector scale, so a vector scale of 2 gives 1.3.
		actor.setScale(0.65f * scale);
		actor.setDistance(200);
		container.addChild(actor);
		this.egg = actor;
	}

	/**
	 * The actor added to the windmill container on attach is disposed here, which removes it.
	 */
	@Override
	protected void doDetach() {
		if (this.egg != null) {
			this.egg.dispose();
			this.egg = null;
		}
	}

}
