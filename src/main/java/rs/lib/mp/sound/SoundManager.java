package rs.lib.mp.sound;

import rs.lib.mp.event.EventFlow;

public class SoundManager {
    private final String assetsPath;
    /**
     * Dispatches only when the volume actually changes.
     */
    public EventFlow<Object> changeSignal = new EventFlow(true);
    private float volume;
    private SoundScript script;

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

    /**
     * Plays a one-shot sound (a name under the assets path, as SoundScript takes it) through a
     * script of this manager, made by SoundFactory on the first call.
     *
     * @param pan -1 is the left edge, 1 the right edge
     */
    public final void startSound(String soundName, float volume, float pan) {
        if (this.script == null) {
            this.script = SoundFactory.instance.createScript(this);
        }
        this.script.startSound(soundName, volume, pan, 0);
    }

    public final void release() {
        if (this.script != null) {
            this.script.dispose();
            this.script = null;
        }
    }
}
