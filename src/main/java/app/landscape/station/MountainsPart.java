/*
 * Builds one static part per entry of MountainDistances, named mountain1 upward, each with
 * snowInWinter set and placed and parallaxed at its own distance.
 */
package app.landscape.station;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import app.landscape.LandscapePart;

public final class MountainsPart extends LandscapePart {
   public MountainsPart() {
      super(null, null, 3, null);
      float[] distances = MountainDistances.getDistances();
      int count = distances.length;
      int i = 0;

      int next;
      // i indexes the array and index builds the name; both advance together, so the sixth part is
      // mountain6 at distance 4000.
      for(int index = 0; i < count; index = next) {
         float distance = distances[i];
         next = index + 1;
         // mountain parts are numbered from 1
         StringBuilder name = new StringBuilder();
         name.append("mountain");
         name.append(index + 1);
         StaticObjectPart part = new StaticObjectPart(name.toString(), distance);
         part.snowInWinter = true;
         // Dividing by 1 leaves the parallax distance equal to the part's distance.
         part.setParallaxDistance(distance / 1.0F);
         this.add(part);
         ++i;
      }

   }
}
