/*
 * Reads and writes the inspector's visibility flag in the "wallpaper/inspector" object of the
 * options JSON; the flag defaults to hidden. getInspectorJson picks the read or write options, and
 * for writes it also invalidates them.
 */
package yo.wallpaper.settings;

import lib.android.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class InspectorSettings {

	private static JSONObject getInspectorJson(boolean write) {
		JSONObject result = JsonUtil.getObject(Options.geti(write).getJson(), "wallpaper/inspector", write);
		if (write) Options.getWrite().invalidate();
		return result;
	}

	public static boolean isInspectorVisible() {
		return JsonUtil.getBoolean(getInspectorJson(false), "visible", false);
	}

	public static void setInspectorVisible(boolean value) {
		JsonUtil.setBoolean(getInspectorJson(true), "visible", value);
		Options.getWrite().invalidate();
	}

}
