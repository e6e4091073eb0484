package yo.tv;

/**
 * GL-thread step posted once input is enabled: starts the stage (key events reach it from then on)
 * and gives the first focus.
 */
final class Landscape2 implements Runnable {
    private final TvFragment fragment;

    Landscape2(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startStageCallbackPublic();
    }
}
