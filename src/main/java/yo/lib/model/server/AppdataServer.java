package yo.lib.model.server;

/**
 * Paths of landscape resources on the appdata server, relative to its root; the app keeps the
 * same layout under its "appdata" folder.
 */
public final class AppdataServer {
    private AppdataServer() {
    }

    public static String buildRelativePathForLandscapeResource(String path) {
        return "landscape/" + path;
    }

    /**
     * A native landscape's folder is its id without the company prefix, e.g. "com.yowindow.village"
     * is "village".
     */
    public static String resolveNativeLandscapePath(String landscapeId) {
        int i = landscapeId.lastIndexOf('.');
        return i == -1 ? landscapeId : landscapeId.substring(i + 1);
    }
}
