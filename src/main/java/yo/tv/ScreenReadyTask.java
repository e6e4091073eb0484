package yo.tv;

/**
 * Main-thread step posted when the stage's UI reports its screen ready: starts the stage and sets the first focus.
 */
final class ScreenReadyTask implements Runnable {
    private final TvFragment fragment;

    ScreenReadyTask(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startStageCallbackPublic();
    }
}
