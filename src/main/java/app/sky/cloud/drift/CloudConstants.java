/*
 * Depth range of 2000 to 4500 that CloudSky gives its cloud field for new clouds.
 */
package app.sky.cloud.drift;

import rs.lib.mp.FloatRange;

public final class CloudConstants {
   private static final FloatRange range = new FloatRange(2000.0F, 4500.0F);

   public static final FloatRange getRange() {
      return range;
   }
}
