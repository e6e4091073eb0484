/*
 * Base class for sound playback tied to one SoundManager. It captures the ThreadController from
 * PlatformKt at construction and exposes it, the manager and the playing flag to subclasses.
 * Scripts start enabled. dispose goes through stop, so a subclass that overrides stop also changes
 * what dispose does.
 */
package rs.lib.mp.sound;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.thread.ThreadController;

public class SoundScript {
    private boolean playing;
    private final SoundManager manager;
    private boolean enabled;
    private final ThreadController platform;

    public SoundScript(SoundManager manager) {
        this.manager = manager;
        this.enabled = true;
        ThreadController platformFactory = PlatformKt.getPlatformFactory();
        // The platform factory must be registered before any script is built; otherwise
        // construction fails with IllegalStateException.
        if (platformFactory == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.platform = platformFactory;
    }

    // Bit 8 of the mask means the start delay was omitted and defaults to 0.
    public static void startSound$default(SoundScript soundScript, String soundName, float volume, float pan, int startDelay, int mask, Object marker) {
        // This is Kotlin's default-argument bridge, and a non-null marker means a super call,
        // which it rejects.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startSound");
        }
        if ((mask & 8) != 0) {
            startDelay = 0;
        }
        soundScript.startSound(soundName, volume, pan, startDelay);
    }

    public final SoundManager getManager() {
        return this.manager;
    }

    protected final ThreadController getPlatform() {
        return this.platform;
    }

    protected final boolean isPlaying() {
        return this.playing;
    }

    public void stop() {
        throw null;
    }

    /**
     * Stops the script for good; its sounds are released.
     */
    public void dispose() {
        stop();
    }

    public void setEnabled(boolean value) {
        throw null;
    }

    public void startSound(String soundName, float volume, float pan, int startDelay) {
        throw null;
    }
}
