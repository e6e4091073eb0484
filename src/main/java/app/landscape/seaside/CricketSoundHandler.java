/*
 * Drives the cricket sound controller from landscape changes. start subscribes to the context's
 * change events and runs a first update. Each later delta that marks everything changed, the
 * weather changed or astro moment data changed re-reads the landscape context and updates the
 * controller. dispose unsubscribes and nulls the sound context, after which events are ignored.
 */
package app.landscape.seaside;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.mp.model.location.moment.ChangeFlags;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;

public class CricketSoundHandler {

    private UniversalSoundContext soundContext;
    private LandscapeContext landscapeContext;
    private LibEventListener<LibEvent> eventListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            // Guards against events that arrive after dispose has nulled the sound context.
            if (soundContext == null) return;
            LandscapeDelta delta = (LandscapeDelta)((DataEvent)e).value;
            if (delta.allChanged || delta.weatherChanged) {
                updateSounds();
            }
            else {
                // Moment changes matter only when their astro flag is set; other moment flags
                // leave the sound untouched.
                ChangeFlags momentModelDelta = delta.momentModelDelta;
                if (momentModelDelta != null) {
                    if (momentModelDelta.astro) {
                        updateSounds();
                    }

                }

            }
        }
    };


    private CricketSoundController cricketController;

    public CricketSoundHandler(LandscapeContext context) {

      this.landscapeContext = context;
      this.soundContext = new UniversalSoundContext(context.locationContext, context);
      this.cricketController = new CricketSoundController(this.soundContext);


    }

    private void updateSounds() {
        // The context is re-read before the controller updates, so the controller, built on this
        // same sound context, works from the new values.
        this.soundContext.readLandscapeContext();
        this.cricketController.update();
    }

    public void dispose() {
        this.landscapeContext.changeEvents.removeListener(this.eventListener);
        this.soundContext.dispose();
        this.soundContext = null;
    }

    public void setPlay(boolean play) {
        this.soundContext.setPlay(play);
    }

    public void start() {
        this.landscapeContext.changeEvents.addListener(this.eventListener);
        updateSounds();
    }
}
