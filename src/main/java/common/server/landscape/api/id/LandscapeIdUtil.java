package common.server.landscape.api.id;

import app.landscape.region.LandscapeUrls;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * Landscape ids: a server landscape's full id is its page URL on the landscape server.
 */
public final class LandscapeIdUtil {
	private LandscapeIdUtil() {
	}

	/**
	 * Full id of a server landscape given by its short (numeric) id.
	 */
	public static String toFullId(String shortId) {
		return LandscapeUrls.getLandscapeWebUrl(shortId);
	}

	/**
	 * True for ids that can be opened again later: server, local file or built-in landscapes.
	 * Content URIs are only readable while their grant lasts, so they do not count.
	 */
	public static boolean isLandscapeId(String id) {
		if (id == null) return false;
		return LandscapeInfo.isRemote(id) || LandscapeInfo.isLocal(id) || LandscapeInfo.Companion.isNative(id);
	}
}
