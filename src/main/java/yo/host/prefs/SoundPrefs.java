/*
 * Stores the sound volume under the "sound" node of Options, and also reads older data that held
 * only an "enabled" flag.
 */
package yo.host.prefs;

import org.json.JSONObject;

import lib.android.json.JsonUtil;
import yo.lib.model.repository.Options;

public class SoundPrefs {
	/**
	 * Default volume. 
	 */
	public static float defaultVolume = 0.5f;
	private static JSONObject getSoundJson(boolean write) {
		JSONObject o = JsonUtil.getChild(Options.geti(write).getJson(), "sound", write);
		if(write) Options.getWrite().invalidate();
		return o;
	}
	
	public static float getVolume() {
		JSONObject json = getSoundJson(false);
		// Older data with "enabled" but no "volume" maps to 0.1 when enabled and 0 when disabled;
		// otherwise the stored volume is returned, or defaultVolume (0.5).
		if (json != null && json.has("enabled") && !json.has("volume")) {
			return JsonUtil.getBoolean(json, "enabled", false) ? 0.1f : 0;
		}
		return JsonUtil.getFloat(json, "volume", defaultVolume);
	}

	public static void setVolume(float volume) {
		JSONObject json = getSoundJson(true);
		JsonUtil.setFloat(json, "volume", volume);
		Options.getWrite().invalidate();
	}


}
