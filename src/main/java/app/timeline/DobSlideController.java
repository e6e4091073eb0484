/*
 * Slides a display object through the nearest edge of a bounds box, using a 450 ms tween on x or
 * y. In mode 1 the object jumps to the off-edge position and animates back to where it was. In any
 * other mode it animates from its place toward the off-edge position, and in mode 2 it is then
 * hidden. When a tween ends, or when a slide is requested while the target has no stage, the
 * single handler event is dispatched on taskQueue. setBounds must be called before
 * slideToNearestEdge.
 */
package app.timeline;

import lib.android.event.EventDispatcher;
import app.timeline.tween.TweenFactory;
import rs.lib.mp.animator.Animation2;
import rs.lib.mp.animator.AnimationAdapter;
import rs.lib.mp.animator.ObjectAnimator;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.layout.box.Box;

public class DobSlideController {
   public EventDispatcher taskQueue = new EventDispatcher();
   /**
    * Created once and reused for every dispatch.
    */
   private DobSlideController.SlideControllerHandler handler;
   private ObjectAnimator animation;
   private boolean busy;
   private int mode;
   private DisplayObject target;
   private Box bounds;

   public DobSlideController(DisplayObject target) {
      super();
      this.mode = 1;
      this.busy = false;
      this.handler = new DobSlideController.SlideControllerHandler();
      this.target = target;
   }

   /**
    * Expects a tween to exist. It cancels the tween, removes its listeners, and forgets it.
    */
   public void stop() {
      this.animation.cancel();
      this.animation.removeAllListeners();
      this.animation = null;
   }

   public final boolean isBusy() {
      return this.busy;
   }

   public final void setBounds(Box bounds) {
      this.bounds = bounds;
   }

   public final void setMode(int value) {
      this.mode = value;
   }

   public void slideToNearestEdge() {
      ObjectAnimator current = this.animation;
      if (current != null && current.isRunning()) {
         this.animation.cancel();
      }

      // With no stage, no tween runs and completion is reported at once.
      if (this.target.getStage() == null) {
         this.taskQueue.dispatch(this.handler);
         return;
      }

      this.busy = true;
      // distance from the target to the nearest bounds edge found so far
      float minDistance = this.target.getX();
      float x = this.target.getX();
      DisplayObjectUtil util = DisplayObjectUtil.INSTANCE;
      float right = x + util.getDobWidth(this.target);
      // These hold the off-edge destination. The left destination is minus the object's right
      // edge, and the top destination is minus its bottom edge.
      float targetY = 0.0F;
      float targetX = 0.0F - right;
      float rightDistance = this.bounds.getWidth() - (this.target.getX() + util.getDobWidth(this.target));
      // 1 = left, 2 = right, 3 = top, 4 = bottom
      int edge;
      // Comparisons are strict, so ties keep the earlier edge in the order left, right, top,
      // bottom. For example, a 50x50 object at (100, 300) in 800x600 bounds gives distances of
      // 100, 650, 300 and 250, so it picks the left edge with targetX -150.
      if (rightDistance < minDistance) {
         targetX = this.bounds.getWidth();
         minDistance = rightDistance;
         edge = 2;
      } else {
         edge = 1;
      }

      float y = this.target.getY();
      if (y < minDistance) {
         edge = 3;
         targetY = -(this.target.getY() + util.getDobHeight(this.target));
         minDistance = y;
      }

      // This is the last check, so minDistance does not need updating.
      if (this.bounds.getHeight() - (this.target.getY() + util.getDobHeight(this.target)) < minDistance) {
         edge = 4;
         targetY = this.bounds.getHeight();
      }

      boolean horizontal = edge == 1 || edge == 2;

      // Mode 1 swaps start and end: the object is placed at the destination, and its original
      // coordinate becomes the tween's end value.
      if (this.mode == 1) {
         if (horizontal) {
            float startX = this.target.getX();
            this.target.setX(targetX);
            targetX = startX;
         } else {
            float startY = this.target.getY();
            this.target.setY(targetY);
            targetY = startY;
         }
      }

      if (this.animation != null) {
         this.animation.cancel();
      }

      if (horizontal) {
         this.animation = TweenFactory.xTween(this.target);
      } else {
         this.animation = TweenFactory.yTween(this.target);
         // The y tween takes its single end value through targetX.
         targetX = targetY;
      }

      this.animation.setDuration(450L);
      this.animation.addListener(new AnimationAdapter() {
         @Override
         public void onAnimationEnd(Animation2 animation) {
            DobSlideController.this.busy = false;
            DobSlideController.this.taskQueue.dispatch(DobSlideController.this.handler);
            // setVisible(true) before start shows the object during any slide, and mode 2 hides it
            // only after the tween ends.
            if (DobSlideController.this.mode == 2) {
               DobSlideController.this.target.setVisible(false);
            }

         }
      });
      this.target.setVisible(true);
      this.animation.setFloatValues(targetX);
      this.animation.start();
   }

   /**
    * Event sent on taskQueue when a slide is done or skipped. owner points back to the controller.
    */
   public class SlideControllerHandler extends LibEvent {
      public DobSlideController owner;

      public SlideControllerHandler() {
         super("DobSlideController");
         this.owner = DobSlideController.this;
      }
   }
}
