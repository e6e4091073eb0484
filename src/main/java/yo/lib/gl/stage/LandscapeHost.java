/*
 * Box that holds the one landscape currently shown and swaps it for another. Until a real
 * landscape is set, and after closeLandscape, it shows a shared, lazily built SkyLandscape. Stage
 * add and remove attach and detach the current landscape. Layout passes the box size to it as the
 * viewport. setLandscape detaches the outgoing landscape and disposes it unless it is the shared
 * empty one. It then sizes, attaches and starts the new landscape and dispatches a
 * LandscapeChangeEvent on onLandscapeSwitch. The empty landscape is disposed only when the host
 * itself is disposed.
 */
package yo.lib.gl.stage;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.landscape.region.context.LandscapeContext;
import app.landscape.LandscapeView;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.layout.box.Box;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.mp.gl.landscape.model.LandscapeTransform;

/**
 * Host for Landscape.
 */
public final class LandscapeHost extends Box {
  private final LandscapeContext context;
  /**
   * Builds the empty SkyLandscape on first access and initializes it with this host's context;
   * later calls reuse that instance.
   */
  private final Lazy emptyLandscape$delegate;
  private Landscape landscape;
  /**
   * Listeners receive a LandscapeChangeEvent after each switch, once the new landscape is attached
   * and opened.
   */
  public EventFlow<LibEvent> onLandscapeSwitch = new EventFlow<>(false, 1, null);

  public LandscapeHost(LandscapeContext context) {
    super();
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
    final class EmptyLandscapeInitializer extends Lambda<SkyLandscape> implements Function0<SkyLandscape> {
      EmptyLandscapeInitializer() {
        super(0);
      }

      @Override
      public final SkyLandscape invoke() {
        SkyLandscape it = new SkyLandscape();
        it.init(LandscapeHost.this.getContext());
        return it;
      }
    }
    this.emptyLandscape$delegate = LazyKt.lazy(new EmptyLandscapeInitializer());
    // The constructor already reads the lazy value, so the empty landscape exists from the moment
    // the host is built.
    this.landscape = getEmptyLandscape();
  }

  public final void closeLandscape() {
    setLandscape(getEmptyLandscape());
  }

  @Override
  protected void doBeforeChildrenDispose() {
    // The timeline is switched off before the landscape is detached, so nothing advances while the
    // children are torn down.
    this.context.timeline.setEnabled(false);
    this.landscape.detach();
    super.doBeforeChildrenDispose();
  }

  @Override
  protected void doContentPlay(boolean value) {
    this.context.setWindEnabled(value);
    this.landscape.setPlay(value);
  }

  @Override
  protected void doContentVisible(boolean value) {
    if (value) {
      invalidate();
    }
  }

  @Override
  public void doDispose() {
    this.context.dispose();
    // The empty landscape is disposed only here, because setLandscape skips disposing it so that
    // it can be shown again.
    getEmptyLandscape().dispose();
    super.doDispose();
  }

  @Override
    protected void doLayout() {
        if (!this.isContentVisible()) {
            return;
        }
        // Width and height are NaN until the box has been sized. The viewport is then left alone,
        // while the clip rectangle is still set from the current values.
        if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
            this.landscape.setViewport((int)this.getWidth(), (int)this.getHeight());
        }
        this.setClipRect(new Rectangle(0.0f, 0.0f, this.getWidth(), this.getHeight()));
    }

  @Override
  public void doStageAdded() {
    super.doStageAdded();
    // The current landscape joins the display tree only once the host is on stage, and is attached
    // with its own info.
    addChild(this.landscape);
    this.landscape.attach(this.landscape.getInfo());
  }

  @Override
  public void doStageRemoved() {
    Landscape landscape = this.landscape;
    // A landscape that is not attached is left as a child.
    if (landscape.isAttached()) {
      landscape.detach();
      removeChild(landscape);
    }
  }

  public final LandscapeContext getContext() {
    return this.context;
  }

  public final SkyLandscape getEmptyLandscape() {
    return (SkyLandscape) this.emptyLandscape$delegate.getValue();
  }

  public final Landscape getLandscape() {
    return this.landscape;
  }

  public final void setLandscape(Landscape value) {
    // Setting the landscape that is already shown does nothing: no dispose, no event.
    if (Intrinsics.areEqual(value, this.landscape)) {
      return;
    }
    Landscape old = this.landscape;
    if (old.isAttached()) {
      old.detach();
      removeChild(old);
    }
    // Any outgoing landscape other than the shared empty one is disposed. A landscape cannot be
    // reused after it has been replaced, unless it is the empty one.
    if (!Intrinsics.areEqual(old, this.getEmptyLandscape())) {
      old.dispose();
    }
    // The viewport is sized before the landscape is attached, so that it starts with the host's
    // dimensions.
    if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
      value.setViewport((int) this.getWidth(), (int) this.getHeight());
    }
    LandscapeChangeEvent e = new LandscapeChangeEvent();
    e.oldLandscape = old;
    e.newLandscape = value;
    this.landscape = value;
    this.addChild(value);
    // When the host is off stage, the new landscape is only added as a child; doStageAdded
    // attaches it later.
    if (getStage() != null) {
      value.attach(value.getInfo());
    }
    value.setPlay(this.isContentPlay());
    if (this.isContentVisible()) {
      this.invalidate();
      this.apply();
    }
    LandscapeView viewModel = value.getView();
    // The zoom-in intro needs GL 3 or higher and a view that is ready to transform and has a
    // default transform.
    if (this.context.renderer.getGlVersion() >= 3 && viewModel.isReadyToTransform() && viewModel.defaultTransform != null) {
      LandscapeTransform t = viewModel.getTransform();
      if (t == null) {
        throw new IllegalStateException("Required value was null.");
      }
      // Start slightly zoomed in and animate back to the current transform
      LandscapeTransform old2 = new LandscapeTransform(t);
      LandscapeTransform t1 = new LandscapeTransform(old2);
      t1.scale *= 1.05f;
      viewModel.assignTransform(t1);
      viewModel.animateTransform(old2, 6.25E-4f);
    }
    // opened() runs after attach, play state and the intro transform are set, and just before
    // listeners are told about the switch.
    value.opened();
    onLandscapeSwitch.dispatch(e);
  }
}
