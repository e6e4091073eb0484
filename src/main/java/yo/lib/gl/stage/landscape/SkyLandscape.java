/*
 * A landscape with no downloaded content. Its LandscapeInfo is built in code with a fixed id and a
 * manifest named "Sky", and doInit gives it a SkyLandscapeView.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.landscape.region.context.LandscapeContext;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

public final class SkyLandscape extends Landscape {
   public static final String ID = "com.yowindow.sky";
   private static final String NAME = "Sky";
   public static final SkyLandscape.Companion Companion = new SkyLandscape.Companion(null);

   @Override
   protected void doInit() {
      this.setView(new SkyLandscapeView(this));
   }

   /**
    * Call this instead of the two-argument init. It builds the info and manifest, takes the name
    * from toString, runs the base init with the info, and then sets the same info again.
    */
   public final void init(LandscapeContext context) {
      LandscapeInfo info = new LandscapeInfo("com.yowindow.sky");
      LandscapeManifest manifest = new LandscapeManifest();
      manifest.setName("Sky");
      info.setManifest(manifest);
      this.name = this.toString();
      this.init(context, info);
      this.setInfo(info);
   }

   @Override
   public String toString() {
      return "SkyLandscape";
   }

   /**
    * Has no members. Its only role is the static Companion instance.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
