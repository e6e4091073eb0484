package app.obrorio.model;

import yo.host.prefs.ServerUrlPrefs;

/**
 * Address of the sky-mask inference service: under the app's server URL setting when one is set,
 * otherwise the built-in inference server.
 */
public final class SkyMaskServer {
    private SkyMaskServer() {
    }

    public static String getUrl() {
        String base = ServerUrlPrefs.getServerUrl();
        if (base == null) {
            base = "https://ml.weather.example";
        }
        return base + "/q_sky_mask";
    }
}
