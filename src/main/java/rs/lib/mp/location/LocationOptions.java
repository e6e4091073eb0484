package rs.lib.mp.location;

/**
 * Settings the location selector uses for its server requests: the base URL of the location
 * server.
 */
public class LocationOptions {
    public final String serverUrl;

    public LocationOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
