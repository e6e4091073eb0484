package yo.host;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.time.Moment;

/**
 * Tells widgets that a location and moment were selected; value is the selected moment.
 */
public class LocationChangeEvent extends LibEvent {
    public final String locationId;
    public final Moment value;

    public LocationChangeEvent(String locationId, Moment value) {
        super(LibEvent.CHANGE);
        this.locationId = locationId;
        this.value = value;
    }
}
