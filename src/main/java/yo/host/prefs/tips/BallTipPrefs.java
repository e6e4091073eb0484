package yo.host.prefs.tips;

import org.json.JSONObject;

import lib.android.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Whether the "Tap the ball to play" tip has been seen; kept in the options under "tips/ball".
 */
public class BallTipPrefs {
	private static JSONObject getJson(boolean write) {
		return JsonUtil.getChild(Options.geti(write).getJson(), "tips/ball", write);
	}

	public static boolean isShown() {
		return JsonUtil.getBoolean(getJson(false), "shown", false);
	}

	public static void markShown() {
		JsonUtil.setBoolean(getJson(true), "shown", true);
		Options.getWrite().invalidate();
	}
}
