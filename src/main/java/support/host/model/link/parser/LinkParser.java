package support.host.model.link.parser;

import app.landscape.region.LandscapeUrls;

/**
 * Recognises links to the landscape server opened from outside the app: a landscape page
 * (/l/&lt;id&gt;) or a showcase page (/showcase...).
 */
public final class LinkParser {
	private LinkParser() {
	}

	public static String buildLandscapeUrl(String shortId) {
		return LandscapeUrls.getLandscapeWebUrl(shortId);
	}

	public static boolean isLandscapeUrl(String url) {
		return LandscapeUrls.isLandscapeServerUrl(url) && getPath(url).startsWith("/l/");
	}

	public static boolean isShowcaseUrl(String url) {
		return LandscapeUrls.isLandscapeServerUrl(url) && getPath(url).startsWith("/showcase");
	}

	/**
	 * Path part of the URL, without scheme, host, query or fragment.
	 */
	private static String getPath(String url) {
		int start = url.indexOf("://");
		start = start == -1 ? 0 : start + 3;
		int slash = url.indexOf('/', start);
		if (slash == -1) return "";
		String path = url.substring(slash);
		int end = path.length();
		int query = path.indexOf('?');
		if (query != -1) end = query;
		int hash = path.indexOf('#');
		if (hash != -1 && hash < end) end = hash;
		return path.substring(0, end);
	}
}
