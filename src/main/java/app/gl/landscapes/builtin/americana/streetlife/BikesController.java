/*
 * Spawns cyclists on the bike path. Each is a scaled-down man from the men controller's factory,
 * given a bike built from the BikeSymbol tree, set on the road at a random depth, and sent by a
 * walk script past the far end at SPEED.
 */
package app.gl.landscapes.builtin.americana.streetlife;

import actor.ActorNode;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.creature.CreatureWalkScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.Road;

/**
 * Cyclists riding the bike path (streets index 4) from one end to the other.
 */
public class BikesController extends SpawnController {
	/** Riding speed, vector units per ms. */
	private static final float SPEED = 0.08f;

	public BikesController(StreetLifePart streetLife) {
		super(streetLife);
		// Mean gap between spawn attempts; the base class draws each gap between half and one and
		// a half times this.
		this.intervalMs = 25000;
	}

	@Override
	public void spawn(boolean fromEdge) {
		Road road = this.streetLife.streets.get(4);
		Man cyclist = this.streetLife.getMenController().getFactory().createMan("gentleman");
		cyclist.vectorScale = 0.35f * this.streetLife.getVectorScale();
		cyclist.setIdentityScale(cyclist.vectorScale);
		cyclist.canBeBig = false;
		cyclist.randomise();
		DisplayObject symbol = this.streetLife.actorsSpriteTree.buildDobForKey("BikeSymbol");
		// The bike is built only when the looked-up object is a container; otherwise the man is
		// added without one.
		if (symbol instanceof DisplayObjectContainer) {
			new Bike(this.streetLife.actorsSpriteTree, this.streetLife.getView(), cyclist, (DisplayObjectContainer) symbol).build();
		}
		int direction = Math.random() < 0.5 ? 1 : 2;
		cyclist.setDirection(direction);
		cyclist.road = road;
		cyclist.setWorldZ(road.randomiseZ());
		// Example at vector scale 1 on a 0 to 1200 road: direction 2 enters at -40 and rides to
		// 1240, direction 1 runs the other way.
		cyclist.setWorldX(startX(road.x1, road.x2, fromEdge, direction));
		this.streetLife.addActor(cyclist);
		this.count++;
		// Disposal frees the slot for the next spawn.
		cyclist.onDisposed.add(e -> this.count--);
		CreatureWalkScript script = new CreatureWalkScript(cyclist, endX(road.x1, road.x2, direction), SPEED);
		script.armatureName = null;
		script.animationName = "ride";
		cyclist.runScript(script);
	}
}
