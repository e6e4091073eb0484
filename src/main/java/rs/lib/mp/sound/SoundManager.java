package rs.lib.mp.sound;

import rs.lib.mp.event.EventFlow;

public class SoundManager {
    private final String assetsPath;
    /**
     * Dispatches only when the volume actually changes.
     */
    public EventFlow<Object> changeSignal = new EventFlow(true);
    private float volume;

    public SoundManager(String assetsPath) {
        this.assetsPath = assetsPath;
        this.volume = 1.0f;
    }

    public final String getAssetsPath() {
        return this.assetsPath;
    }

    public final float getVolume() {
        return this.volume;
    }

    public final void setVolume(float volume) {
        // Exact float comparison; any different value, however close, triggers a change event.
        if (this.volume == volume) {
            return;
        }
        this.volume = volume;
        this.changeSignal.dispatch(null);
    }

    public final void release() {
    }
}
