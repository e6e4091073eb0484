package yo.lib.gl.town.street;

import java.util.ArrayList;

/**
 * Finds walking routes over the town map. A walker keeps to the depth of his road while he walks
 * along it, crosses to another road at an intersection joining the two, and at the end steps from
 * the road to the destination.
 */
public class Router {
	private final ArrayList<Road> roads = new ArrayList<Road>();
	private final ArrayList<Intersection> intersections = new ArrayList<Intersection>();

	public void setMap(Road[] roads, Intersection[] intersections) {
		this.roads.clear();
		this.intersections.clear();
		for (Road road : roads) {
			this.roads.add(road);
		}
		for (Intersection intersection : intersections) {
			this.intersections.add(intersection);
		}
	}

	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish) {
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		buildRoute(start, finish, route);
		return route;
	}

	/**
	 * Appends to route: start, then the points along the roads, then finish.
	 */
	public void buildRoute(StreetLocation start, StreetLocation finish, ArrayList<StreetLocation> route) {
		route.add(start);
		Road road = start.road != null ? start.road : findRoad(start.z);
		Road finishRoad = finish.road != null ? finish.road : road;
		float z = !Float.isNaN(start.z) ? start.z : road != null ? road.randomiseZ() : Float.NaN;
		if (road != null && finishRoad != null && road != finishRoad) {
			Intersection crossing = findIntersection(road, finishRoad);
			if (crossing != null) {
				route.add(new StreetLocation(crossing.x, z, road));
				z = finishRoad.randomiseZ();
				route.add(new StreetLocation(crossing.x, z, finishRoad));
				road = finishRoad;
			}
		}
		if (!Float.isNaN(finish.x)) {
			route.add(new StreetLocation(finish.x, z, road));
		}
		route.add(finish);
	}

	private Intersection findIntersection(Road road1, Road road2) {
		for (Intersection intersection : this.intersections) {
			if (intersection.getOther(road1) == road2) {
				return intersection;
			}
		}
		return null;
	}

	/**
	 * The road whose depth band holds z, or null.
	 */
	public Road findRoad(float z) {
		if (Float.isNaN(z)) {
			return null;
		}
		for (Road road : this.roads) {
			if (z >= road.z1 && z <= road.z2) {
				return road;
			}
		}
		return null;
	}
}
