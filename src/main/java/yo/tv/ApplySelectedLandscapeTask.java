package yo.tv;

/**
 * GL-thread step after a landscape was picked in the organizer: opens that landscape.
 */
final class ApplySelectedLandscapeTask implements Runnable {
    private final TvFragment fragment;
    private final String landscapeId;

    ApplySelectedLandscapeTask(TvFragment fragment, String landscapeId) {
        this.fragment = fragment;
        this.landscapeId = landscapeId;
    }

    @Override
    public void run() {
        fragment.openLocationCallback(landscapeId);
    }
}
