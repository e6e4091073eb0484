/*
 * Drives the pagoda landscape's ambient audio: wind, birds, pond, crickets and a looping brook all
 * share one sound context built from the landscape context. start subscribes to landscape change
 * events and refreshes once, and each later full, weather or moment change re-reads the context
 * and updates every controller. release unsubscribes and disposes the wind controller and the
 * context.
 */
package app.landscape.pagoda;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import app.sound.PooledSound;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.time.TimerQueue;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.PondSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

/**
 * Controls all sounds in Pagoda landscape
 */
public class LandscapeSoundController {
    private WindSoundController windSound;
    private UniversalSoundContext soundContext;
    private LandscapeContext landscapeContext;
    private PooledSound brookSound;
    private CricketSoundController cricketSound;
    private PondSoundController pondSound;
    private BirdMultiSoundController1 birdSound;
    /**
     * Held in a field so that release removes the same listener instance that start added.
     */
    private LibEventListener<LibEvent> listener = event -> onEvent(event);


    public LandscapeSoundController(LandscapeContext landscapeContext, DynamicWindModel windModel) {
        this.landscapeContext = landscapeContext;
        SoundManager sm = landscapeContext.soundManager;
        this.soundContext = new UniversalSoundContext(sm, landscapeContext);
        // The context gets its timer queue before any controller is built on it.
        this.soundContext.timerQueue = new TimerQueue();
        this.windSound = new WindSoundController(this.soundContext, windModel);
        this.birdSound = new BirdMultiSoundController1(this.soundContext);
        this.pondSound = new PondSoundController(this.soundContext);
        this.cricketSound = new CricketSoundController(this.soundContext);

        PooledSound ss = new PooledSound(sm, "yolib/brook_loop_1.ogg");
        ss.priority = 1;
        this.brookSound = ss;
        soundContext.add(brookSound);
    }

    private void onEvent(LibEvent e) {
        LandscapeDelta d = (LandscapeDelta)((DataEvent)e).data;

        // Full and weather changes refresh at once; otherwise only a non-null moment model delta
        // triggers a refresh.
        if (d.allChanged || d.weatherChanged) {
            updateSounds();
            return;
        }
        if (d.momentModelDelta != null) {
            updateSounds();
        }
    }

    private void updateSounds() {
        UniversalSoundContext c = this.soundContext;
        c.readLandscapeContext();
        this.windSound.update();
        PooledSound s = this.brookSound;
        // the brook is silent only when it is known to be frozen
        float v = Float.isNaN(c.tem) || c.tem > -2.0F ? 1.0F: Float.NaN;
        boolean  haveSound = !Float.isNaN(v);
        s.setActive(haveSound);
        if (haveSound) {
            s.setPan(1);
            // With v at 1 the brook plays at 1 × 0.2 × 4 = 0.8, with pan set to 1.
            v = v * 0.2F * 4;
            s.setVolume(v);
        }
        this.birdSound.update();
        this.pondSound.update();
        this.cricketSound.update();
    }

    public void release() {
        // Unsubscribes first so that no change event reaches the controllers after they are
        // disposed.
        this.landscapeContext.changeEvents.remove(this.listener);
        this.windSound.dispose();
        this.windSound = null;
        this.soundContext.dispose();
        this.soundContext = null;
    }

    public void setPlay(boolean play) {
        this.soundContext.setPlay(play);
    }

    /**
     * The immediate update sets the brook and controller state without waiting for a first change
     * event.
     */
    public void start() {
        this.landscapeContext.changeEvents.add(this.listener);
        updateSounds();
    }

}
