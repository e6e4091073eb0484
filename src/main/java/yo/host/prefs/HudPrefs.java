/*
 * Reads and writes HUD flags in the shared Options JSON tree. All of them sit under "ui/hud",
 * except in isElementVisible, which reads any "ui/<name>" node. Getters open the tree with write
 * false and fall back to a default. Setters open it with write true, store the value, then
 * invalidate the write Options.
 */
package yo.host.prefs;

import org.json.JSONObject;

import lib.android.json.JsonUtil;
import yo.lib.model.repository.Options;

public class HudPrefs {
	private static JSONObject getHudJson(boolean write) {
		// "ui/hud" goes to getChild as one path, and the write flag is passed on so that readers
		// and writers reach the same node.
		return JsonUtil.getChild(Options.geti(write).getJson(), "ui/hud", write);
	}

	private static JSONObject getLandscapeOrganizerJson(boolean write) {
		return JsonUtil.getChild(HudPrefs.getHudJson(write), "landscapeOrganizer", write);
	}

	private static JSONObject getLocationSearchJson(boolean write) {
		return JsonUtil.getChild(HudPrefs.getHudJson(write), "locationSearchController", write);
	}

	public static boolean isKeyboardVisible() {
		JSONObject json = HudPrefs.getLocationSearchJson(false);
		// Defaults to true, so the keyboard counts as visible until a false is stored.
		return JsonUtil.getBoolean(json, "keyboardVisible", true);
	}

	public static void setKeyboardVisible(boolean value) {
		JSONObject json = HudPrefs.getLocationSearchJson(true);
		JsonUtil.setBoolean(json, "keyboardVisible", value);
		Options.getWrite().invalidate();
	}

	public static boolean isElementVisible(String name) {
		JSONObject json = Options.getRead().getJson();
		// With name "hud" this resolves to "ui/hud", the same node and "visible" key that
		// isHudVisible reads.
		json = JsonUtil.getChild(json, "ui/" + name, false);
		return JsonUtil.getBoolean(json, "visible", true);
	}

	public static boolean isHudVisible() {
		JSONObject json = HudPrefs.getHudJson(false);
		return JsonUtil.getBoolean(json, "visible", true);
	}

	public static void setHudVisible(boolean hudVisible) {
		JSONObject json = HudPrefs.getHudJson(true);
		JsonUtil.setBoolean(json, "visible", hudVisible);
		Options.getWrite().invalidate();
	}
	
	public static String getLastGeoLocationId() {
		JSONObject json = HudPrefs.getLandscapeOrganizerJson(false);
		// Returns null when no location id has been stored.
		return JsonUtil.getString(json, "lastGeoLocationId", null);
	}
	public static void setLastGeoLocationId(String value) {
		JSONObject json = HudPrefs.getLandscapeOrganizerJson(true);
		JsonUtil.setString(json, "lastGeoLocationId", value);
		Options.getWrite().invalidate();
	}
}
