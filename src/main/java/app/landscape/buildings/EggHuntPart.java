package app.landscape.buildings;

import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;
import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.effects.eggHunt.EggActor;

/**
 * Puts egg number 5 on the windmill container when the egg hunt is active.
 */
public class EggHuntPart extends LandscapePart {

	public EggHuntPart() {
	}

	@Override
	protected void doAttach() {
		EggModel eggModel = this.context.eggModel;
		float scale = this.getVectorScale();

		// Needs a "windMill" child; a missing one gives null and addChild then fails.
		DisplayObjectContainer container = (DisplayObjectContainer)this.getContainer().getChildByNameOrNull("windMill");
		Egg egg = eggModel.getEgg(5);
		EggActor actor = new EggActor(egg, getView());
		actor.setLandscapeVectorCoordinates(container, 277.75f, 903.5f);
		actor.setScale(0.65f * scale);
		actor.setDistance(200);
		container.addChild(actor);
	}

	/**
	 * The actor is added to the windmill container and nothing is removed here.
	 */
	@Override
	protected void doDetach() {
	}

}
