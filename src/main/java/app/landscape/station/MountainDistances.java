/*
 * Holds the eight distances, in order, from which the numbered mountain parts are built.
 */
package app.landscape.station;

public final class MountainDistances {
   private static final float[] distances = new float[]{1000.0F, 1000.0F, 1000.0F, 1000.0F, 1500.0F, 4000.0F, 7000.0F, 10000.0F};

   public static final float[] getDistances() {
      return distances;
   }
}
