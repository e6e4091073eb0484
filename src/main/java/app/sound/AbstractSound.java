/*
 * Base for sounds that keep two flags, play (true from construction) and run (false), and pass
 * each real change of either to the subclass hooks doPlay and doRun; dispose just delegates to
 * doDispose.
 */
package app.sound;

import rs.lib.mp.sound.SoundManager;

public abstract class AbstractSound {
    private final SoundManager soundManager;
    private boolean isPlay;
    private boolean isRun;

    public AbstractSound(SoundManager soundManager) {
        this.soundManager = soundManager;
        this.isPlay = true;
    }

    public abstract void doDispose();

    public abstract void doPlay(boolean play);

    public abstract void doRun(boolean run);

    public final void dispose() {
        doDispose();
    }

    public final SoundManager getSoundManager() {
        return this.soundManager;
    }

    public final boolean isPlay() {
        return this.isPlay;
    }

    public final boolean isRun() {
        return this.isRun;
    }

    /**
     * Setting a flag to the value it already has returns early, so doPlay and doRun only see
     * actual transitions.
     */
    public final void setPlay(boolean play) {
        if (this.isPlay == play) {
            return;
        }
        this.isPlay = play;
        doPlay(play);
    }

    public final void setRun(boolean run) {
        if (this.isRun == run) {
            return;
        }
        this.isRun = run;
        doRun(run);
    }
}
