package yo.tv;

/**
 * Main-thread step for the back key at the live moment: leaves the activity.
 */
final class BackKeyTask implements Runnable {
    private final TvFragment fragment;

    BackKeyTask(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.exitActivityCallback();
    }
}
