/*
 * Drives a landscape's ambient audio. Wind, bird, dog, farm and cricket controllers, plus one
 * looped sound, share a UniversalSoundContext that has its own TimerQueue. start subscribes to the
 * landscape's change events and does a first update. Each later change that touches everything,
 * the weather or the astro moment flags re-reads the context and updates every controller. dispose
 * unsubscribes and frees the wind controller and the context.
 */
package app.landscape.ambient;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import app.sound.PooledSound;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.time.TimerQueue;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.model.location.moment.ChangeFlags;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class AmbientSounds {
    /**
     * Kept in a field so that dispose removes the same listener instance that start added.
     */
    private LibEventListener stateListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            onStateChange(event);
        }
    };
    private LandscapeContext landscape;
    private BirdMultiSoundController1 birdSound;
    private CricketSoundController cricketSound;
    private FarmSoundController extraSound;
    private WindSoundController windSound;
    private DogMultiSoundController dogSound;
    private PooledSound loopSound;

    private UniversalSoundContext soundContext;

    public AmbientSounds(LandscapeContext landscape, DynamicWindModel windModel) {
        this.landscape = landscape;

        // The landscape's locationContext serves as the SoundManager for the context and the loop
        // sound.
        final SoundManager soundManager = landscape.locationContext;
        soundContext = new UniversalSoundContext(soundManager, landscape);
        soundContext.timerQueue = new TimerQueue();

        windSound = new WindSoundController(soundContext, windModel);
        birdSound = new BirdMultiSoundController1(soundContext);

        dogSound = new DogMultiSoundController(soundContext);

        extraSound = new FarmSoundController(soundContext);

        cricketSound = new CricketSoundController(soundContext);

        PooledSound hs = new PooledSound(soundManager, "yolib/naked_loop_2.ogg");
        hs.priority = 5;
        loopSound = hs;
        soundContext.add(loopSound);
    }


    /**
     * The cast assumes every event on changeEvents is a DataEvent whose data is a LandscapeDelta.
     * The astro flag is checked only when neither allChanged nor weatherChanged is set.
     */
    private void onStateChange(LibEvent event) {
        LandscapeDelta d = (LandscapeDelta) ((DataEvent) event).data;
        if (d.allChanged || d.weatherChanged) {
            updateSounds();
        }
        else if (d.momentModelDelta != null){
            ChangeFlags mf = d.momentModelDelta;
            if (mf != null && mf.astro) {
                updateSounds();
            }
        }
    }

    /**
     * The context is re-read first so that every controller updates from the current landscape
     * state. The loop sound is re-activated on each update at centre pan and a fixed volume of
     * 0.04.
     */
    private void updateSounds() {
        soundContext.readLandscapeContext();
        windSound.update();

        PooledSound hs = loopSound;
        hs.setActive(true);
        hs.setPan(0);
        hs.setVolume(0.04F);

        birdSound.update();
        dogSound.update();
        extraSound.update();
        cricketSound.update();
    }

    /**
     * Only the wind controller is disposed on its own; the other controllers were built on
     * soundContext, which is disposed next. Both fields are nulled, so a later setPlay fails with
     * NullPointerException.
     */
    public void dispose() {
        landscape.changeEvents.remove(stateListener);
        windSound.dispose();
        windSound = null;

        soundContext.dispose();
        soundContext = null;
    }

    public void setPlay(boolean checked) {
        soundContext.setPlay(checked);
    }

    public void start() {
        landscape.changeEvents.add(stateListener);
        updateSounds();
    }
}
