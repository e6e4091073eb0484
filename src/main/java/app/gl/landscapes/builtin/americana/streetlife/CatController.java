/*
 * Spawns one cat at a time on the far sidewalk, walking it from a start point to past the opposite
 * road end at SPEED.
 */
package app.gl.landscapes.builtin.americana.streetlife;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.creature.CreatureWalkScript;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.street.Road;

/**
 * Cats strolling along the far sidewalk (streets index 2).
 */
public class CatController extends SpawnController {
	/** Strolling speed, vector units per ms. */
	private static final float SPEED = 0.02f;

	public CatController(StreetLifePart streetLife) {
		super(streetLife);
		this.intervalMs = 60000;
		// With one allowed, tick spawns no second cat while the first is about.
		this.maxCount = 1;
	}

	@Override
	public void spawn(boolean fromEdge) {
		Road road = this.streetLife.streets.get(2);
		Cat cat = (Cat) ClassicCreatureFactory.create(this.streetLife.getCreatureContext(), "cat");
		cat.randomise();
		int direction = Math.random() < 0.5 ? 1 : 2;
		cat.setDirection(direction);
		cat.setWorldZ(road.randomiseZ());
		cat.setWorldX(startX(road.x1, road.x2, fromEdge, direction));
		this.streetLife.addActor(cat);
		this.count++;
		// The count drops only when the cat is disposed.
		cat.onDisposed.add(e -> this.count--);
		cat.runScript(new CreatureWalkScript(cat, endX(road.x1, road.x2, direction), SPEED));
	}
}
