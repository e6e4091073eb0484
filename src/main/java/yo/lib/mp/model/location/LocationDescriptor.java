/*
 * Describes a request for one location by id. It holds flags for which parts to cover (all,
 * server, station info, landscape) and a list of landscape items. toString renders the id, the
 * flags that are true and the items.
 */
package yo.lib.mp.model.location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LocationDescriptor {
    private final String locationId;
    private boolean landscape;
    /**
     * Final and created empty in the constructor, so it is never null. getLandscapeItems returns
     * this same list, so additions made through the getter change this descriptor.
     */
    private final List<LocationInfo3.Landscape2> landscapeItems;
    public boolean all;
    private boolean server;
    private boolean stationInfo;
    public LocationDescriptor(String id) {
        this.locationId = id;
        this.landscapeItems = new ArrayList<>();
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final boolean getLandscape() {
        return this.landscape;
    }

    public final List<LocationInfo3.Landscape2> getLandscapeItems() {
        return this.landscapeItems;
    }

    public final void setServer(boolean server) {
        this.server = server;
    }

    public final void setStationInfo(boolean stationInfo) {
        this.stationInfo = stationInfo;
    }

    @Override
    public String toString() {
        // Flags are appended only when true and in a fixed order; id 'gn:1' with all and server
        // set gives 'id=gn:1, all, server'.
        String result = "id=" + this.locationId;
        if (this.all) {
            result = result + ", all";
        }

        if (this.server) {
            result = result + ", server";
        }

        if (this.landscape) {
            result = result + ", landscape";
        }

        if (this.stationInfo) {
            result = result + ", stationInfo";
        }

        // After a header line, each item adds one line: its short id, '/version=', its priority,
        // '/', and its display name, ended by a newline.
        if (this.landscapeItems.size() != 0) {
            result = result + ", landscapeItems...\n";
            Iterator<LocationInfo3.Landscape2> it = this.landscapeItems.iterator();
            while (it.hasNext()) {
                LocationInfo3.Landscape2 item = it.next();
                result = result + item.getShortId() + "/version=" + item.getPriority() + "/" + item.getDisplayName() + "\n";
            }
        }

        return result;
    }
}
