/*
 * Tints a part by a settings light switch. When the light is on, the body and any snow take the
 * "light" layer transform. When it is off, the body takes the plain transform and the snow takes
 * its "snow" layer one. The switch's onSwitch signal is listened to while the part is attached,
 * and full or light context changes recompute the tint.
 */
package app.landscape.parts;

import app.landscape.LandscapePart;
import app.landscape.parts.settings.PartSettings;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public class LightPart extends LandscapePart {
   private PartSettings settings;
   private LibEventListener<LibEvent> lightListener = (e) -> {
      update();
   };

   public LightPart(String landscapeAnimationName, PartSettings settings) {
      super(landscapeAnimationName);
      this.settings = settings;
   }

   private void update() {
      this.updateLight();
   }

   private void updateLight() {
      boolean lightOn = settings.getModel().light.on;
      // Both arrays come from the stage instance and are refilled on every call, whichever one
      // ends up used.
      float[] nightCo = Stage.Companion.getInstance().getV();
      float[] dayCo = Stage.Companion.getInstance().getV1();
      this.context.computeColorTransform(nightCo, 225);
      this.context.computeLayerColorTransform(dayCo, 225, "light");
      DisplayObject dob = this.dob;
      // A container with a "snow" child is split into snow and "body"; otherwise the part's own
      // display object gets the tint.
      if (dob instanceof DisplayObjectContainer) {
         DisplayObject snow = this.getContainer().getChildByNameOrNull("snow");
         if (snow != null) {
            if (lightOn) {
               snow.setColorTransform(dayCo);
            } else {
               float[] snowColorTransform = Stage.Companion.getInstance().getV2();
               this.context.computeLayerColorTransform(snowColorTransform, 225, "snow");
               snow.setColorTransform(snowColorTransform);
            }
            dob = this.getContainer().getChildByNameOrNull("body");
         }
      }

      if (lightOn) {
         dob.setColorTransform(dayCo);
      } else {
         dob.setColorTransform(nightCo);
      }

   }

   protected void doAttach() {
      this.settings.getModel().light.onSwitch.add(this.lightListener);
      this.update();
   }

   protected void doInit() {
      this.setDistance(225);
   }

   protected void doDetach() {
      this.settings.getModel().light.onSwitch.remove(this.lightListener);
   }

   protected void doLandscapeContextChange(LandscapeDelta delta) {
      // update just forwards to updateLight, so both branches recolor the same way.
      if (delta.allChanged) {
         this.update();
      } else if (delta.lightChanged) {
         this.updateLight();
      }

   }
}
