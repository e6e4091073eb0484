/*
 * Base task for loading a landscape by id within a landscape context; subclasses set the resulting
 * Landscape through setLandscape.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.Intrinsics;

import app.landscape.region.context.LandscapeContext;

import rs.lib.mp.task.ParentTask;

public class LandscapeLoadTask extends ParentTask {
  public String landscapeId;
  public Landscape landscape;
  protected LandscapeContext context;

  public LandscapeLoadTask(LandscapeContext context, String landscapeId) {
    super();
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
    this.context = context;
    this.landscapeId = landscapeId;
  }

  /**
   * Throws an uninitialized-property error when called before a subclass has set the landscape,
   * for example before loading has produced one.
   */
  public final Landscape getLandscape() {
    Landscape landscape = this.landscape;
    if (landscape != null) {
      return landscape;
    }
    Intrinsics.throwUninitializedPropertyAccessException("landscape");
    throw null;
  }

  public final void setLandscape(Landscape landscape) {
    Intrinsics.checkNotNullParameter(landscape, "<set-?>");
    this.landscape = landscape;
  }
}
