/*
 * Reference-counted holder of a MovieClip frame array. The first acquire hands out the original
 * frames, and each later acquire while the originals are held returns a deep clone. release lowers
 * the count, but logs a warning at zero instead of going negative. dispose resets the count,
 * disposes every original frame, and makes later acquire calls throw.
 */
package app.timeline;

import rs.lib.mp.Logger;
import rs.lib.mp.display.MovieClip;

public class MovieClipVectorSource {
   private int referenceCount = 0;
   private MovieClip[] frames;

   public MovieClipVectorSource(MovieClip[] frames) {
      super();
      this.frames = frames;
      if (this.frames == null) {
         throw new RuntimeException("myOriginal is null");
      }
   }

   public void dispose() {
      this.referenceCount = 0;
      if (this.frames != null) {
         int n = this.frames.length;
         for (int i = 0; i < n; i++) {
            MovieClip frame = this.frames[i];
            if (!frame.isDisposed()) {
               frame.dispose();
            }
         }

         this.frames = null;
      }
   }

   public void release() {
      if (this.referenceCount == 0) {
         Logger.warn("MovieClipVectorSource.release(), myCounter = 0");
      } else {
         this.referenceCount += -1;
      }
   }

   public MovieClip[] acquire() {
      int count = ++this.referenceCount;
      MovieClip[] frames = this.frames;
      if (frames == null) {
         throw new RuntimeException("myOriginal is null");
      } else if (count == 1) {
         return frames;
      } else {
         return FrameArrayUtil.cloneFrames(frames);
      }
   }

   public interface Listener {
      void onChanged(MovieClipVectorSource source);
   }
}
