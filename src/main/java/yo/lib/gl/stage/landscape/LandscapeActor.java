/*
 * Actor whose playback follows the wind setting of the landscape context it belongs to. While on
 * stage, it listens for context changes, re-reads the wind flag on each one, and is driven by the
 * context timeline. Leaving the stage stops play, unregisters the listener and clears the ticker.
 * Its projector is taken from the view when the view has one.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.Intrinsics;

import actor.Actor;

import app.weather.Weather;
import app.landscape.region.context.LandscapeContext;
import app.landscape.LandscapePart;
import app.landscape.LandscapeView;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.LibEventListener;

public class LandscapeActor extends Actor {
  public LandscapeView landscapeView;
  private boolean isInsideStageAdded;
  private final LibEventListener<Event> onStagePlayChange = new LibEventListener<Event>() {
    @Override
    public void onEvent(Event event) {
      // A change can still arrive after disposal, and it is ignored then.
      if (LandscapeActor.this.isDisposed()) return;

      LandscapeActor.this.handleStagePlayChange();
    }
  };

  public LandscapeActor(LandscapeView landscapeView, DisplayObject instance) {
    super(instance);
    Intrinsics.checkNotNullParameter(landscapeView, "landscapeView");
    this.landscapeView = landscapeView;
    setProjector(landscapeView.getHasProjector() ? this.landscapeView.getProjector() : null);
  }

  public final LandscapeContext getContext() {
    return this.landscapeView.getContext();
  }

  private final void handleStagePlayChange() {
    setPlay(this.landscapeView.getContext().isWindEnabled());
  }

  @Override
  protected void doStageAdded() {
    super.doStageAdded();
    // Sets the play state at once instead of waiting for the first change event.
    setPlay(getContext().isWindEnabled());
    LandscapeContext context = this.landscapeView.getContext();
    context.getChanges().add(this.onStagePlayChange);
    setTicker(context.timeline);
  }

  @Override
  protected void doStageRemoved() {
    LandscapePart landscapeView = this.landscapeView;
    // Cleanup runs before super.doStageRemoved(), the reverse of the order used in doStageAdded.
    setPlay(false);
    landscapeView.getContext().getChanges().remove(this.onStagePlayChange);
    setTicker(null);
    super.doStageRemoved();
  }

  public final float getLandscapeVectorScale() {
    return this.landscapeView.getVectorScale();
  }

  public Weather getWeather() {
    return this.landscapeView.getContext().getLocationRenderer();
  }
}
