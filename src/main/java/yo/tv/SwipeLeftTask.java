package yo.tv;

/**
 * Main-thread step for the left key at the swipe edge: goes to the landing.
 */
final class SwipeLeftTask implements Runnable {
    private final TvFragment fragment;

    SwipeLeftTask(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.goToLandingCallback();
    }
}
