package yo.app.game.minigame;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.layout.box.Box;

import yo.app.App;

/**
 * A mini game played over the landscape screen. start() runs doStart() once; finish() lets the
 * game end its own way (doFinish) and then dispatches onFinish. The owner disposes the game
 * afterwards, which runs doDispose() and sets stopped.
 */
public abstract class Game extends Box {
    public final EventFlow<LibEvent> onFinish = new EventFlow<>();
    protected final App app;
    /**
     * Set by the subclass once its content is stopped (in doDispose).
     */
    protected boolean stopped;
    private boolean started;
    private boolean finishing;
    private boolean finished;

    public Game(App app) {
        this.app = app;
    }

    public final void start() {
        if (started) {
            return;
        }
        started = true;
        doStart();
    }

    protected void doStart() {
    }

    /**
     * A second call while finishing does nothing.
     */
    public final void finish() {
        if (finishing) {
            return;
        }
        finishing = true;
        doFinish(() -> {
            finished = true;
            onFinish.dispatch(null);
        });
    }

    /**
     * Calls onFinish once the game has ended; by default at once.
     */
    protected void doFinish(Runnable onFinish) {
        onFinish.run();
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Runs the action later on the game's thread.
     */
    public final void runLater(Runnable action) {
        getThreadController().post(action);
    }
}
