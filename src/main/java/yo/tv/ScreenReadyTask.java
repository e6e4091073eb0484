package yo.tv;

/**
 * Main-thread step posted when the stage's UI reports a focus change (the screen has its focus):
 * from then on back may leave the app (exit pending).
 */
final class ScreenReadyTask implements Runnable {
    private final TvFragment fragment;

    ScreenReadyTask(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.setExitPendingCallback();
    }
}
