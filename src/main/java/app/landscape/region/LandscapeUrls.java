/*
 * Builds local paths and server URLs for landscapes, and tells whether a URL belongs to the
 * landscape server. Everything is static except three instance methods, reached through the shared
 * instance. Those three read or replace the one static defaultParams map, so a replacement is seen
 * by every caller. File and thumbnail URLs follow the server URL preference, while the web page
 * URL always uses the fixed landscape host. Local paths hang off the app storage root.
 */
package app.landscape.region;

import app.host.server.api.client.ClientIdProvider;
import kotlin.text.StringsKt;

import rs.lib.mp.collection.SimpleMap;
import rs.lib.mp.file.AppStorage;
import yo.host.prefs.ServerUrlPrefs;

public final class LandscapeUrls {

    /** Query parameters of every landscape server request: the protocol version, as the app server's requests. */
    public static SimpleMap<String, String> defaultParams = new SimpleMap<>();

    static {
        // Filled once when the class loads, so every later appendDefaultParams call adds the
        // version parameter unless setDefaultParams swaps in another map.
        defaultParams.put("v", String.valueOf(ClientIdProvider.version));
    }

    private LandscapeUrls() {
    }

    /**
     * Returns the local directory for landscape files.
     */
    public static final String getLandscapeDir()
    {
        return AppStorage.instance.getRootPath() + "/landscape";
    }

    public static final String extractShortId(String landscapeId)
    {
        // Uses the last slash, so an id like "a/b/c" gives "c". An id ending in a slash gives an
        // empty string, and one with no slash throws IllegalStateException.
        int index = landscapeId.lastIndexOf("/");
        boolean found = !(index == -1);
        if (!found) {
            throw new IllegalStateException(("/ not found in " + landscapeId).toString());
        }
        return landscapeId.substring(index + 1);
    }

    public static final boolean isCommentUrl(String urlString) {
        // True only for landscape server URLs that also contain "#commento", matched
        // case-sensitively; null gives false.
        return urlString != null && isLandscapeServerUrl(urlString) && StringsKt.contains(urlString, "#commento", false);
    }

    public static final boolean isLandscapeServerUrl(String urlString) {
        // The prefix check is case-sensitive and accepts both the http and https forms of the
        // fixed host.
        return urlString != null && (StringsKt.startsWith(urlString, "http://scenery.example", false)
                || StringsKt.startsWith(urlString, "https://scenery.example", false));
    }
    public static final String getLocalPath(String shortId) {
        return getLandscapeDir() + '/' + shortId;
    }

    /** The app's server URL setting when set, otherwise the landscape server. */
    private static String getFileServerUrl() {
        String base = ServerUrlPrefs.getServerUrl();
        // A null preference falls back to the fixed landscape host. getFileUrl and getThumbnailUrl
        // both go through here, so changing the preference moves both.
        return base != null ? base : "http://scenery.example";
    }

    public static final String getFileUrl(String shortId, String fileName) {
        return getFileServerUrl() + "/l/" + shortId + '/' + fileName;
    }

    public static final String getLandscapeWebUrl(String shortId) {
        // Unlike the file and thumbnail URLs, this ignores the server URL preference.
        return "http://scenery.example/l/" + shortId;
    }

    public static final String getThumbnailUrl(String shortId) {
        return getFileServerUrl() + "/l/" + shortId + "/thumb.jpg";
    }

    /**
     * Appends every default parameter to the URL as a query parameter.
     */
    public final String appendDefaultParams(String inputUrl) {
        SimpleMap<String, String> defaultParams = getDefaultParams();
        for (String key : defaultParams.getKeys()) {
            String value = defaultParams.get(key);
            String separator = "?";
            // The separator is chosen again for each parameter. With a single parameter v=5, "x/a"
            // becomes "x/a?v=5" and "x/a?p=1" becomes "x/a?p=1&v=5". Later parameters always get
            // "&" because the first one already added a "?".
            if (StringsKt.contains(inputUrl, "?", false)) {
                separator = "&";
            }
            inputUrl += separator + key + '=' + value;
        }
        return inputUrl;
    }

    public final SimpleMap<String, String> getDefaultParams() {
        SimpleMap<String, String> defaultParams = LandscapeUrls.defaultParams;
        return defaultParams;
    }

    public final void setDefaultParams(SimpleMap<String, String> defaultParams) {
        // Replaces the static map itself, so the change applies to all callers and not just this
        // instance.
        LandscapeUrls.defaultParams = defaultParams;
    }
    public static final LandscapeUrls instance = new LandscapeUrls();
}
