/*
 * Pulses a button's scale between 1.0 and 1.2 on a repeating 4-second cycle driven by a ticker.
 * start hooks two listeners. A one-time setup on the widget's added-to-stage event centers the
 * pivot, so the scale grows around the middle. A per-tick listener advances the elapsed time and
 * sets the scale. stop unhooks only the tick listener.
 */
package yo.app.hud;

import app.ui.button.ButtonWidget;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Ticker;

public class PulseAnimator {
   private LibEventListener addedListener;
   private Ticker clock;
   private LibEventListener<LibEvent> frameListener;
   private long elapsedTime;
   private Rectangle bounds;
   private ButtonWidget target;

   public PulseAnimator(Ticker clock, ButtonWidget widget) {
      this.addedListener = new LibEventListener() {
         @Override
         public void onEvent(Object ev) {
            target.getContent().setFiltering(4);
            target.getLabel().setFiltering(4);
            // Removing itself makes this setup run only on the first add after start.
            target.getOnAddedToStage().removeListener(this);
            // Validating first makes the pivot use the laid-out size.
            target.validate();
            target.setPivotX(target.getWidth() / 2.0F);
            target.setPivotY(target.getHeight() / 2.0F);
         }
      };
      this.frameListener = new LibEventListener<LibEvent>() {
         @Override
         public void onEvent(LibEvent ev) {
            Stage stage = target.getStage();
            if (stage != null) {
               if (bounds == null) {
                  // No time accumulates until the widget has a nonzero width, so the cycle starts
                  // at its first laid-out frame.
                  if (target.getWidth() == 0.0F) {
                     return;
                  }

                  bounds = new Rectangle();
                  Rectangle rect = bounds;
                  rect.setX(target.getX());
                  rect.setY(target.getY());
                  rect.setWidth(target.getWidth());
                  rect.setHeight(target.getHeight());
               }

               PulseAnimator.this.elapsedTime += PulseAnimator.this.clock.deltaMs;
               long period = 4000L;
               // The phase is the elapsed time modulo 4000 ms, as a fraction; 5200 ms gives 1200 /
               // 4000 = 0.3.
               float phase = (float)(PulseAnimator.this.elapsedTime % period) / (float)period;
               float halftime = 0.3F;
               float waitTime = 0.35F;
               float resetTime = 0.7F;
               float value;
               if (phase < halftime) {
                  // This is a rising ease: at phase 0, cos(π) gives 0; at 0.15, cos(1.5π) gives
                  // 0.5; at 0.3, cos(2π) gives 1. The value then holds at 1 until 0.35.
                  value = (float)(Math.cos((double)(phase / halftime + 1.0F) * Math.PI) / 2.0D + 0.5D);
               } else if (phase < waitTime) {
                  value = 1.0F;
               } else {
                  phase = phase - waitTime;
                  // This is a falling ease over the shifted phase: 1 at phase 0.35, 0.5 at phase
                  // 0.7 (half of the 0.7 span), and about 0.013 at the end of the cycle, where the
                  // next cycle restarts at 0.
                  value = 1.0F - (float)(Math.cos((double)(phase / resetTime + 1.0F) * Math.PI) / 2.0D + 0.5D);
               }

               float maxSize = 1.2F;
               float scale = 1.0F + (maxSize - 1.0F) * value;
               target.setScaleX(scale);
               target.setScaleY(scale);
            }

         }
      };
      this.elapsedTime = 0L;
      this.bounds = null;
      this.target = widget;
      this.clock = clock;
   }

   public void start() {
      this.target.getOnAddedToStage().addListener(this.addedListener);
      this.clock.tickSignal.addListener(this.frameListener);
   }

   /**
    * elapsedTime is kept, so a later start resumes mid-cycle.
    */
   public void stop() {
      this.clock.tickSignal.removeListener(this.frameListener);
      this.target.setRotation(0.0F);
   }
}
