/*
 * Deep-clones each MovieClip in an array through DisplayUtil into a new array of the same length.
 * A null entry fails DisplayUtil's null check.
 */
package app.timeline;

import rs.lib.mp.display.MovieClip;

public class FrameArrayUtil {
   public static MovieClip[] cloneFrames(MovieClip[] frames) {
      MovieClip[] clones = new MovieClip[frames.length];

      for (int i = 0; i < frames.length; ++i) {
         MovieClip frame = frames[i];
         clones[i] = (MovieClip)DisplayUtil.instance.cloneDisplay(frame);
      }

      return clones;
   }
}
