/*
 * Builds a nested season map: the outer key is the source climate, the middle key the target
 * climate, and the inner map takes a source season id to a target one. Only two climate pairs
 * exist: continental to "mediterranian" and the reverse. Spring and summer map to themselves both
 * ways. Continental autumn and "naked" both become winter, while Mediterranean winter becomes
 * "naked". The reverse map has no autumn or naked keys.
 */
package yo.lib.mp.model.location.season;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;

final class ReflectionsFactory implements Function0<HashMap<String, HashMap<String, HashMap<String, String>>>> {
	public static final ReflectionsFactory instance = new ReflectionsFactory();

	ReflectionsFactory() {
	}

	@Override
	public final HashMap<String, HashMap<String, HashMap<String, String>>> invoke() {
		HashMap<String, HashMap<String, HashMap<String, String>>> reflections = new HashMap<>();
		HashMap<String, HashMap<String, String>> continentalReflections = new HashMap<>();
		reflections.put("continental", continentalReflections);
		HashMap<String, String> mediterraneanReflectionMap = new HashMap<>();
		continentalReflections.put("mediterranian", mediterraneanReflectionMap);
		mediterraneanReflectionMap.put("winter", "winter");
		mediterraneanReflectionMap.put("spring", "spring");
		mediterraneanReflectionMap.put("summer", "summer");
		mediterraneanReflectionMap.put("autumn", "winter");
		mediterraneanReflectionMap.put("naked", "winter");
		HashMap<String, HashMap<String, String>> mediterraneanReflection = new HashMap<>();
		reflections.put("mediterranian", mediterraneanReflection);
		HashMap<String, String> continentalReflectionMap = new HashMap<>();
		mediterraneanReflection.put("continental", continentalReflectionMap);
		continentalReflectionMap.put("winter", "naked");
		continentalReflectionMap.put("spring", "spring");
		continentalReflectionMap.put("summer", "summer");
		return reflections;
	}
}
