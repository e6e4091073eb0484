/*
 * Loads a landscape implemented as a code class rather than a photo. Initialization creates a
 * fresh LandscapeInfo for the id and runs its sync with the main info as a child task. When the
 * sync succeeds, the info's builder creates the Landscape, which is initialized with the context
 * and info and then adds its own preload task as a further child. On finish, the load time is
 * logged, and a landscape created by a cancelled load is disposed.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import app.landscape.region.context.LandscapeContext;
import app.client.render.core.landscape.scene.Landscape2;

import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;

public final class LandscapeClassLoadTask extends LandscapeLoadTask {
  /**
   * Created in doInit; reading it before then throws an uninitialized-property error.
   */
  LandscapeInfo glInfo;
  /**
   * Set only after the landscape is built and initialized, and it gates both the timing log and
   * disposal.
   */
  boolean isLandscapeCreated;

  public LandscapeClassLoadTask(LandscapeContext context, String landscapeId) {
    super(context, landscapeId);
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
    setName(Intrinsics.stringPlus("LandscapeClassLoadTask, landscapeId=", landscapeId));
  }

  @Override
  protected void doFinish(TaskEvent e) {
    Intrinsics.checkNotNullParameter(e, "e");
    super.doFinish(e);
    if (this.isLandscapeCreated) {
      StringBuilder builder = new StringBuilder().append('\"');
      LandscapeInfo info = getLandscape().getInfo();
      if (info == null) {
        throw new IllegalStateException("Required value was null.");
      }
      // Elapsed time is converted from milliseconds to seconds, so 2500 ms is logged as 2.5 sec.
      Logger.logInfo(builder.append((Object) info.getManifest().getName()).append("\" landscape load time: ").append(((float) (PlatformKt.getTimeMillis() - getStartMs())) / 1000.0f).append(" sec").toString());
    }
    // Only a landscape that was actually built can be disposed; a cancel before the sync finished
    // leaves nothing to release.
    if (isCancelled() && this.isLandscapeCreated) {
      getLandscape().dispose();
    }
  }

  @Override
  protected void doInit() {
    Task2 syncTask;
    super.doInit();
    this.glInfo = new LandscapeInfo(this.landscapeId);
    LandscapeInfo landscapeInfo = this.glInfo;
    if (landscapeInfo == null) {
      Intrinsics.throwUninitializedPropertyAccessException("glInfo");
      throw null;
    }
    syncTask = landscapeInfo.syncToMainInfo();
    syncTask.onFinishCallback = new Task2.OnFinishCallback() {
      @Override
      public void onFinish(TaskEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // A failed sync leaves no landscape, because the builder is never run.
        if (!syncTask.isSuccess()) {
          return;
        }
        LandscapeInfo info = LandscapeClassLoadTask.this.glInfo;
        if (info == null) {
          Intrinsics.throwUninitializedPropertyAccessException("glInfo");
          throw null;
        }
        Function0<DisplayObject> landscapeBuilder = info.getLandscapeBuilder();
        if (landscapeBuilder == null) {
          throw new IllegalStateException("Required value was null.");
        }
        LandscapeClassLoadTask task = LandscapeClassLoadTask.this;
        // The builder's result is cast to Landscape, so any other DisplayObject type fails here
        // with a ClassCastException.
        Landscape landscape = (Landscape) landscapeBuilder.invoke();
        if (landscape == null) {
          throw new IllegalStateException("Required value was null.");
        }
        task.setLandscape(landscape);
        Landscape2 landscape1 = LandscapeClassLoadTask.this.getLandscape();
        LandscapeClassLoadTask task1 = LandscapeClassLoadTask.this;
        LandscapeContext context = task1.context;
        LandscapeInfo info1 = task1.glInfo;
        if (info1 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("glInfo");
          throw null;
        }
        landscape1.init(context, info1);
        LandscapeClassLoadTask.this.isLandscapeCreated = true;
        Task2 preloadTask = LandscapeClassLoadTask.this.getLandscape().createPreloadTask();
        // The preload is added from inside the sync callback, so it starts only after the
        // landscape exists.
        LandscapeClassLoadTask.this.add(preloadTask, false);
      }
    };
    add(syncTask, false);
  }
}
