/*
 * A quad painted with the current sky color. While the sky is overcast it takes the context's air
 * color, and otherwise the sky model's gradient color for the argument 255. It listens for context
 * changes only while on stage and recolors on every change.
 */
package yo.lib.gl.stage.landscape;

import app.landscape.LandscapeView;
import app.landscape.region.context.LandscapeContext;

import rs.lib.mp.display.Quad;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEventListener;

public final class LandscapeStubOfSky extends Quad {
   private final LandscapeView landscapeView;
   private final LibEventListener<DataEvent> onLandscapeContextChange;

   public LandscapeStubOfSky(LandscapeView landscapeView) {
      super();
      this.landscapeView = landscapeView;
      this.onLandscapeContextChange = new LibEventListener<DataEvent>() {
         @Override
         public void onEvent(DataEvent event) {
            LandscapeStubOfSky.this.updateColor();
         }
      };
   }

   /**
    * Recomputes the color from the current context each time, so it never keeps a stale color.
    */
   private final void updateColor() {
      LandscapeContext landscapeContext = this.landscapeView.getContext();
      this.setColor(landscapeContext.getLocationRenderer().sky.isOvercast() ? landscapeContext.airModel.color : this.landscapeView.getSkyModel().getGradientColor(255));
   }

   @Override
   protected void doStageAdded() {
      // The color is set right away as well, because the context may have changed while the quad
      // was off stage.
      this.landscapeView.getContext().changeEvents.add(this.onLandscapeContextChange);
      this.updateColor();
   }

   @Override
   protected void doStageRemoved() {
      this.landscapeView.getContext().changeEvents.remove(this.onLandscapeContextChange);
   }
}
