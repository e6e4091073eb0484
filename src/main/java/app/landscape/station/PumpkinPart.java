/*
 * Shows three pumpkins in the landscape container while the holiday with id 1 is active.
 * updateContent compares that holiday flag with contentAdded and adds or removes the pumpkins only
 * when the two differ; it runs on attach and when the context reports all or day changes. Detach
 * removes the pumpkins if they were added. The pumpkins list records each added pumpkin so
 * removeContent can dispose it.
 */
package app.landscape.station;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.effects.halloween.Pumpkin;
import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.strings.RandomUtil;

public final class PumpkinPart extends LandscapePart {
   private final ArrayList<Pumpkin> pumpkins = new ArrayList();
   /**
    * True while the pumpkins are in place; updateContent and doDetach keep it in step with adding
    * and removing.
    */
   private boolean contentAdded;

   public PumpkinPart() {
      super(null, null, 3, null);
   }

   private final void addPumpkin(Pumpkin pumpkin) {
      this.getContainer().addChild(pumpkin);
      this.pumpkins.add(pumpkin);
   }

   private final void addContent() {
      // The projector of the enclosing TownLandscape's view must exist, else IllegalStateException
      // is thrown before any pumpkin is made.
      if (((TownLandscape)this.getView().getLandscape()).getView().getProjector() == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         // All three pumpkins share one world Z of 790 vector units, for example 1580 at vector
         // scale 2.
         float worldZ = 790.0F * this.getVectorScale();
         Pumpkin pumpkin = this.createPumpkin();
         pumpkin.setWorldZ(worldZ);
         pumpkin.setScreenX(283.45F * this.getVectorScale());
         pumpkin.setScreenY(1161.35F * this.getVectorScale());
         // random tilt in degrees, converted to radians
         double angle = (double)RandomUtil.random(-10.0F, 10.0F);
         double halfTurnDegrees = 180.0;
         // A tilt of 10 degrees becomes about 0.1745 radians.
         pumpkin.setRotation((float)(angle * Math.PI / halfTurnDegrees));
         pumpkin.setScale(0.6F);
         this.addPumpkin(pumpkin);
         pumpkin = this.createPumpkin();
         pumpkin.setWorldZ(worldZ);
         pumpkin.setScreenX(712.6F * this.getVectorScale());
         pumpkin.setScreenY(1161.35F * this.getVectorScale());
         angle = (double)RandomUtil.random(-10.0F, 10.0F);
         pumpkin.setRotation((float)(angle * Math.PI / halfTurnDegrees));
         pumpkin.setScale(0.6F);
         this.addPumpkin(pumpkin);
         pumpkin = this.createPumpkin();
         pumpkin.setWorldZ(worldZ);
         pumpkin.setScreenX(849.25F * this.getVectorScale());
         pumpkin.setScreenY(1135.4F * this.getVectorScale());
         angle = (double)RandomUtil.random(-10.0F, 10.0F);
         pumpkin.setRotation((float)(angle * Math.PI / halfTurnDegrees));
         // The third pumpkin is smaller, 0.4 against 0.6, and sits at y 1135.4 instead of 1161.35.
         pumpkin.setScale(0.4F);
         this.addPumpkin(pumpkin);
      }
   }

   private final Pumpkin createPumpkin() {
      Pumpkin pumpkin = new Pumpkin(this.getView());
      // Z-order updates are turned on for every pumpkin made here.
      pumpkin.setZOrderUpdateEnabled(true);
      return pumpkin;
   }

   private final void removeContent() {
      int i = 0;

      for(int size = this.pumpkins.size(); i < size; ++i) {
         Object item = this.pumpkins.get(i);
         Intrinsics.checkNotNullExpressionValue(item, "pumpkins[i]");
         ((Pumpkin)item).dispose();
      }

      // Clearing the list after disposal means a later add starts from an empty list.
      this.pumpkins.clear();
   }

   private final void updateContent() {
      boolean enabled = this.getLandscape().getContext().getHolidays().isActive(1);
      // Repeated calls with an unchanged holiday state do nothing, so pumpkins are never added
      // twice.
      if (this.contentAdded != enabled) {
         this.contentAdded = enabled;
         if (enabled) {
            this.addContent();
         } else {
            this.removeContent();
         }
      }
   }

   protected void doAttach() {
      this.updateContent();
   }

   protected void doDetach() {
      if (this.contentAdded) {
         this.contentAdded = false;
         this.removeContent();
      }
   }

   protected void doLandscapeContextChange(LandscapeDelta delta) {
      Intrinsics.checkNotNullParameter(delta, "delta");
      // Any other context change leaves the pumpkins as they are.
      if (delta.allChanged || delta.dayChanged) {
         this.updateContent();
      }
   }
}
