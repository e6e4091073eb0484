/*
 * Task that loads a landscape by id and shows it in a LandscapeHost. doInit builds a load task
 * through LandscapeLoadTaskFactory, keeps a reference to it and adds it as a child. When that
 * child finishes, the callback hands its landscape to the host and requests a GL render. A
 * cancelled load leaves the host unchanged. Ids that start with "#" are rejected in the
 * constructor.
 */
package yo.lib.gl.stage;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import app.landscape.region.context.LandscapeContext;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

/**
 * Task that opens landscape by landscape id.
 */
public final class OpenLandscapeTask extends ParentTask {
  private final String landscapeId;
  private final LandscapeHost landscapeHost;
  /**
   * When true, the landscape context is made visible after a successful load.
   */
  public boolean isPreview = false;
  private LandscapeLoadTask landscapeLoadTask;
  /**
   * Runs when the child load task finishes. It clears the stored reference in every case except
   * when that reference is already null.
   */
  private final Task2.OnFinishCallback onLoadFinish = new Task2.OnFinishCallback() {

    @Override
    public void onFinish(TaskEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      LandscapeLoadTask task = OpenLandscapeTask.this.landscapeLoadTask;
      // A missing reference is reported to the crash reporter together with the landscape id, and
      // nothing is shown.
      if (task == null) {
        CrashReporter.Companion reporter = CrashReporter.Companion;
        reporter.setKey("landscapeId", OpenLandscapeTask.this.getLandscapeId());
        reporter.reportException(new IllegalStateException("landscapeLoadTask is null"));
        return;
      }
      if (task.isCancelled()) {
        OpenLandscapeTask.this.landscapeLoadTask = null;
        return;
      }
      LandscapeContext context = OpenLandscapeTask.this.landscapeHost.getContext();
      // Visibility is set before the switch. It is true only for a preview whose load succeeded;
      // otherwise it is false.
      context.setVisible(OpenLandscapeTask.this.isPreview && task.isSuccess());
      Landscape landscape = task.getLandscape();
      // The host receives the loaded task's landscape whether or not the load succeeded.
      OpenLandscapeTask.this.landscapeHost.setLandscape(landscape);
      OpenLandscapeTask.this.landscapeLoadTask = null;
      ((GlStageRenderer) context.renderer).getGlSurfaceView().requestRender();
    }
  };

  public OpenLandscapeTask(LandscapeHost landscapeHost, String landscapeId) {
    super();
    Intrinsics.checkNotNullParameter(landscapeHost, "landscapeHost");
    Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
    this.landscapeHost = landscapeHost;
    this.landscapeId = landscapeId;
    // The id is checked before the name is set, so a rejected id reports its value through the
    // crash reporter key and then throws.
    if (StringsKt.startsWith(landscapeId, "#", false)) {
      CrashReporter.Companion reporter = CrashReporter.Companion;
      reporter.setKey("landscapeId", landscapeId);
      throw new IllegalArgumentException("unexpected landscape id");
    }
    setName("OpenLandscapeTask, landscapeId=" + landscapeId);
  }

  @Override
    protected void doInit() {
        LandscapeLoadTask load = LandscapeLoadTaskFactory.build(landscapeHost.getContext(), landscapeId);
        landscapeLoadTask = load;
        load.onFinishCallback = onLoadFinish;
        // Adding the load as a child makes this parent task wait for it to finish.
        this.add(load);
    }

  public final String getLandscapeId() {
    return this.landscapeId;
  }
}
