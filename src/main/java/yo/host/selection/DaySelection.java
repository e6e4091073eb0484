package yo.host.selection;

import lib.android.event.EventDispatcher;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.time.Moment;

import yo.host.LocationChangeEvent;

/**
 * The location and moment picked in the widgets, shared by all of them, and the forecast day each
 * widget shows. A new pick fires onChange with a LocationChangeEvent.
 */
public class DaySelection {
    public final EventDispatcher<LibEvent> onChange = new EventDispatcher<>();
    public final EventDispatcher<LibEvent> changeSignal = onChange;
    private String locationId;
    private Moment moment = new Moment();

    public String getLocationId() {
        return locationId;
    }

    public String getSelectedId() {
        return locationId;
    }

    public Moment getMoment() {
        return moment;
    }

    /**
     * Nothing in the widgets picks another day, so every widget shows day 0 (today).
     */
    public int getSelectedDay(int widgetId) {
        return 0;
    }

    public void select(String locationId, Moment moment) {
        this.locationId = locationId;
        this.moment = moment;
        onChange.dispatch(new LocationChangeEvent(locationId, moment));
    }
}
