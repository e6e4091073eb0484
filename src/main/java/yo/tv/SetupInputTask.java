package yo.tv;

/**
 * GL-thread step posted when key input is set up: subscribes to the stage's UI events.
 */
final class SetupInputTask implements Runnable {
    private final TvFragment fragment;

    SetupInputTask(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.subscribeUiCallback();
    }
}
