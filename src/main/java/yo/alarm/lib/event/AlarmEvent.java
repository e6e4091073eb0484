/*
 * Carries an alarm's id and label as read-only fields, and passes "alarm" to the LibEvent base
 * constructor.
 */
package yo.alarm.lib.event;

import rs.lib.mp.event.LibEvent;

/**
 * An alarm has started ringing.
 */
public class AlarmEvent extends LibEvent {
    public final long id;
    public final String label;

    public AlarmEvent(long id, String label) {
        super("alarm");
        this.id = id;
        this.label = label;
    }
}
