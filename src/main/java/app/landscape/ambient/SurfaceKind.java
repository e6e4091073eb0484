/*
 * Returns "snow" when the location's season id is "winter", and "ground" for any other id,
 * including null.
 */
package app.landscape.ambient;

import app.landscape.region.context.LandscapeContext;

public class SurfaceKind {
    public static String groundType(LandscapeContext ctx) {
        String groundType = "ground";
            String season = ctx.getLocationInfo().getSeasonId();
            if ("winter".equals(season)) {
                groundType = "snow";
            }
        return groundType;
    }
}
