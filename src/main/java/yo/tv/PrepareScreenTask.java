package yo.tv;

/**
 * Main-thread step posted once the screen has focus: shows the landing (the TV main screen).
 */
final class PrepareScreenTask implements Runnable {
    private final TvFragment fragment;

    PrepareScreenTask(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.returnToLandingCallback();
    }
}
