/*
 * When the part attaches, it places egg number 4 of the egg model as an actor on the right water
 * stones clip, at fixed vector coordinates, scale and distance.
 */
package app.landscape.pagoda;

import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;
import app.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;

public class StoneEggPart extends LandscapePart {

	public StoneEggPart (){
	}
	
	@Override
	protected void doAttach () {
		EggModel eggModel = context.eggModel;
		float s = getVectorScale();
		// The container must hold "rightWaterStones_mc"; WinterLandscape adds that clip before
		// this part.
		DisplayObjectContainer parent = (DisplayObjectContainer)getContainer().getChildByNameOrNull("rightWaterStones_mc");
		
		Egg egg = eggModel.getEgg(4);
		
		EggActor eggActor = new EggActor(egg, getView());
		eggActor.setLandscapeVectorCoordinates(parent, 322, 865.95f);
		eggActor.setScale(s * 0.95f);
		eggActor.setDistance(200);
		parent.addChild(eggActor);
	
	}

	@Override
	protected void doDetach () {
		
	}

}
