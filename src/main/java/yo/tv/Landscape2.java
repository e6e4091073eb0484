package yo.tv;

/**
 * GL-thread step posted once input is enabled: from then on back may leave the app (exit pending).
 */
final class Landscape2 implements Runnable {
    private final TvFragment fragment;

    Landscape2(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.setExitPendingCallback();
    }
}
