package yo.host.data;

import yo.lib.mp.model.location.store.LocationStore;

/**
 * Makes the stores the host keeps for its whole life.
 */
public class HostDataStore {
    public LocationStore createLocationStore() {
        return new LocationStore();
    }
}
