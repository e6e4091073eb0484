/*
 * Plain data for one frame. The constructor sets the index and duration, and both width and height
 * scales start at 1.
 */
package app.timeline;

public class FrameSpec {
   public float widthScale;
   public float heightScale;
   public int index;
   public float duration;

   public FrameSpec(int index, float duration) {
      super();
      this.widthScale = 1.0F;
      this.heightScale = 1.0F;
      this.index = 0;
      this.duration = 1.0F;
      this.index = index;
      this.duration = duration;
   }
}
