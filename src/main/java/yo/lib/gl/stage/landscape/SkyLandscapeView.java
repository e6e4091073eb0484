/*
 * A landscape view that shows only the classic sky, stretched across the viewport. doLayout sets
 * the sky's pixel scale from the screen DPI and lays it out once the viewport size is known and
 * the landscape is visible. A transform change lays it out again. Shiner occlusion returns 1 for
 * every point.
 */
package yo.lib.gl.stage.landscape;

import lib.core.Environment;

import app.landscape.LandscapeView;
import landscape.sky.classic.SkyModel;

import lib.android.ScreenInfo;

import yo.lib.gl.stage.sky.ClassicSkyPart;

public final class SkyLandscapeView extends LandscapeView {
   public SkyLandscapeView(Landscape landscape) {
      super(landscape, null, 2, null);
   }

   /**
    * A value of -1 means the viewport size is not yet known, so nothing is laid out. The model
    * size is in unscaled units. For example, a 1080 by 1920 viewport with scale factor 2 and no
    * horizon level gives a 540 by 960 sky.
    */
   private final void layoutSky() {
      ClassicSkyPart skyPart = this.skyPart;
      if (skyPart == null) {
         throw new IllegalStateException("Required value was null.");
      }
      float viewportWidth = this.getLandscape().getViewportWidth();
      float viewportHeight = this.getLandscape().getViewportHeight();

      if ((viewportWidth == -1.0F) || (viewportHeight == -1.0F)) {
         return;
      }
      // Without a horizon level in the manifest the whole viewport height is sky
      float horizonLevel = this.getInfo().getManifest().getHorizonLevel();
      if (( horizonLevel == -1.0F) ) {
         horizonLevel = viewportHeight;
      }

      SkyModel model = skyPart.getSkyView().getModel();
      if (model == null) {
         throw new IllegalStateException("Required value was null.");
      }
      float scaleFactor = model.getScaleFactor();
      model.setPosition(0.0F, 0.0F);
      model.setSize(viewportWidth / scaleFactor, horizonLevel / scaleFactor);
      model.setContentWidth(viewportWidth / scaleFactor);
   }

   @Override
   protected void doLayout() {
      ClassicSkyPart skyPart = this.skyPart;
      if (skyPart == null) {
         throw new IllegalStateException("Required value was null.");
      }
      if (!Environment.disableDpiScaling) {
         // For example, a 320 DPI screen gives 320 / 160 * 1.2 = 2.4.
         skyPart.getSkyView().getModel().setPixelScale((ScreenInfo.getScreenDpi() / 160.0F) * 1.2F);
      }
      float viewportWidth = this.getLandscape().getViewportWidth();
      float viewportHeight = this.getLandscape().getViewportHeight();
      // An unknown viewport size or a hidden landscape skips layout. layoutSky runs later, through
      // doReflectTransform or another layout pass.
      if ((viewportWidth != -1.0F) && (viewportHeight != -1.0F)) {
         if (!this.getLandscape().isVisible()) {
            return;
         }
         this.layoutSky();
         return;
      }
   }

   @Override
   protected void doReflectTransform() {
      this.layoutSky();
   }

   @Override
   protected float doFindShinerOcclusion(float x, float y, float size) {
      return 1.0F;
   }
}
