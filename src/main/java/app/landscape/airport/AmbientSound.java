/*
 * Plays a looping airport ambient sound through its own sound context and timer queue. start
 * subscribes to the landscape context's change events and applies the state once; after that,
 * full, weather or astro changes reapply it. dispose releases the sound context and unsubscribes,
 * and setPlay passes the landscape play flag to the sound context.
 */
package app.landscape.airport;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;

import app.sound.MediaPlayerSound;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.time.TimerQueue;

import yo.lib.mp.model.location.moment.ChangeFlags;
import yo.lib.sound.UniversalSoundContext;

public class AmbientSound {
	private LandscapeContext context;
	private UniversalSoundContext soundContext;
	private MediaPlayerSound ambientSound;

	/**
	 * Held in a field so dispose removes the same listener instance that start added.
	 */
	private LibEventListener<LibEvent> eventListener = event -> {
		onContextChanged(event);
	};

	private void onContextChanged(LibEvent e) {
		// The event is expected to be a DataEvent carrying a LandscapeDelta; any other shape fails
		// the cast.
		LandscapeDelta delta = (LandscapeDelta) ((DataEvent)e).data;
		if (delta.allChanged || delta.weatherChanged) {
			applyAmbientState();
			return;
		}

		// Without a full or weather change, only a moment-model delta with the astro flag set
		// triggers a reapply.
		ChangeFlags flags = delta.momentModelDelta;
		if (flags != null && flags.astro) {
			applyAmbientState();
		}
	}

	public AmbientSound(LandscapeContext context) {
		SoundManager manager = context.locationContext;

        UniversalSoundContext soundContext = new UniversalSoundContext(manager, context);
        soundContext.timerQueue = new TimerQueue();
        this.soundContext = soundContext;
		this.context = context;

		MediaPlayerSound ambientSound = new MediaPlayerSound(manager, "yolib/airport_ambient_loop_1");
		ambientSound.setLooping(true);
		this.ambientSound = ambientSound;
        soundContext.add(this.ambientSound);
	}

	private void applyAmbientState() {
        boolean isPlay = !Float.isNaN(1);
        MediaPlayerSound sound = ambientSound;
        sound.setPlayRequested(isPlay);
		if (isPlay) sound.setVolume(1.6f);
        soundContext.timerQueue.flush();
	}

	public void dispose() {
        soundContext.dispose();
        soundContext = null;

        context.changeEvents.remove((eventListener));
    }

	public void setPlay(boolean play) {
        soundContext.setPlay(play);
	}

	public void start() {
		// After dispose the sound context is null, so start does nothing.
		if (soundContext == null) return;
        context.changeEvents.add((eventListener));
        applyAmbientState();
	}
}
