package yo.activity;

import android.content.res.Configuration;

import rs.lib.mp.event.LibEvent;

/**
 * Sent by MainActivity when its configuration changes; info is the new configuration.
 */
public class OrientationEvent extends LibEvent {
    public final Configuration info;

    public OrientationEvent(Configuration info) {
        super(LibEvent.CHANGE);
        this.info = info;
    }
}
