/*
 * Translates a season id from one climate's set to another's through the ReflectionsFactory map,
 * which is built lazily on the first mapSeason call. An unknown source climate fails
 * Objects.requireNonNull, and an unknown target climate throws a RuntimeException naming all three
 * arguments. A season without an entry returns null, for example mapSeason("mediterranian",
 * "continental", "autumn"). Mapping a climate to itself throws, since no climate lists itself as a
 * target.
 */
package yo.lib.mp.model.location.season;

import java.util.HashMap;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SeasonTransitions {
	public static final SeasonTransitions instance = new SeasonTransitions();

	private static String defaultClimate = "continental";
	public static String mediterranianClimate = "mediterranian";
	public static String continentalClimate = "continental";
	private static final Lazy<HashMap<String, HashMap<String, HashMap<String, String>>>> reflections = LazyKt.lazy(ReflectionsFactory.instance);

	private SeasonTransitions() {
	}

	private final HashMap<String, HashMap<String, HashMap<String, String>>> getReflections() {
		return reflections.getValue();
	}

	public static final String mapSeason(String fromClimate, String toClimate, String seasonId) {
		HashMap<String, HashMap<String, String>> to = instance.getReflections().get(fromClimate);
		Objects.requireNonNull(to);
		HashMap<String, String> toClimateMap = to.get(toClimate);
		if (toClimateMap == null) {
			throw new RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId);
		}
		return toClimateMap.get(seasonId);
	}

}
