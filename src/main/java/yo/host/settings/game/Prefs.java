package yo.host.settings.game;

import org.json.JSONObject;

import lib.android.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The football game's saved state, under "game/football" in the options: the high score and
 * whether the score reward was granted.
 */
public class Prefs {
	private static JSONObject getJson(boolean write) {
		return JsonUtil.getChild(Options.geti(write).getJson(), "game/football", write);
	}

	public static long getHighScore() {
		return JsonUtil.getLong(getJson(false), "highScore", 0L);
	}

	public static void setHighScore(long value) {
		JsonUtil.setLong(getJson(true), "highScore", value);
		Options.getWrite().invalidate();
	}

	public static boolean isRewardGranted() {
		return JsonUtil.getBoolean(getJson(false), "rewardGranted", false);
	}

	public static void markRewardGranted() {
		JsonUtil.setBoolean(getJson(true), "rewardGranted", true);
		Options.getWrite().invalidate();
	}
}
