/*
 * Spawns a man walking a two-point route along the sidewalk, and a dog that follows him at a fixed
 * distance. The man is disposed at the route's end; the count follows the dog.
 */
package app.gl.landscapes.builtin.americana.streetlife;

import yo.lib.gl.town.creature.CreatureFollowScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetLocation;

import java.util.ArrayList;

/**
 * People walking their dogs along the sidewalk (streets index 1), the dog a few steps ahead.
 */
public class DogWalkersController extends SpawnController {
	public DogWalkersController(StreetLifePart streetLife) {
		super(streetLife);
		this.intervalMs = 40000;
	}

	@Override
	public void spawn(boolean fromEdge) {
		Road road = this.streetLife.streets.get(1);
		int direction = Math.random() < 0.5 ? 1 : 2;
		Man man = this.streetLife.getMenController().createRandomMan();
		StreetLocation start = new StreetLocation(startX(road.x1, road.x2, fromEdge, direction), road.randomiseZ(), road);
		start.direction = direction;
		// Both route points share one z, so the man walks straight along the road.
		StreetLocation finish = new StreetLocation(endX(road.x1, road.x2, direction), start.z, road);
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		route.add(start);
		route.add(finish);
		ManRouteScript walk = new ManRouteScript(man, route);
		// The man is disposed only when the route ends uncancelled and he is not already disposed.
		walk.onFinishCallback = s -> {
			if (!s.isCancelled && !man.isDisposed()) {
				man.dispose();
			}
		};
		man.runScript(walk);
		Dog dog = (Dog) ClassicCreatureFactory.create(this.streetLife.getCreatureContext(), "dog");
		dog.randomise();
		this.streetLife.addActor(dog);
		// Only the dog is counted, so the limit applies to dogs on the road.
		this.count++;
		dog.onDisposed.add(e -> this.count--);
		// Follow distance is 20 vector units scaled to the landscape, e.g. 20 at scale 1.
		dog.runScript(new CreatureFollowScript(dog, man, 20f * this.streetLife.getVectorScale()));
	}
}
