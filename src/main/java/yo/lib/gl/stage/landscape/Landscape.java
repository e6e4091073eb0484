/*
 * Landscape scene type whose only change to its base is supplying a PrecipiBox as the
 * precipitation box built for a given landscape context.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.landscape.region.context.LandscapeContext;
import app.client.render.core.landscape.scene.Landscape2;

import yo.lib.gl.stage.cover.PrecipiBox;

public class Landscape extends Landscape2 {
  public static final Companion Companion = new Companion(null);

  @Override
  public MpPrecipiBox doCreatePrecipiBox(LandscapeContext context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return new PrecipiBox(context);
  }

  /**
   * Holds no members and serves only as the static Companion instance.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
