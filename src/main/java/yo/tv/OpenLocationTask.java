package yo.tv;

/**
 * GL-thread step for a VIEW intent: selects the location unless it is already the current one.
 */
final class OpenLocationTask implements Runnable {
    private final TvFragment fragment;
    private final String locationId;

    OpenLocationTask(TvFragment fragment, String locationId) {
        this.fragment = fragment;
        this.locationId = locationId;
    }

    @Override
    public void run() {
        fragment.openLocationIfChangedCallback(locationId);
    }
}
