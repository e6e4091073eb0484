package yo.alarm.lib;

import rs.lib.mp.Callback;

/**
 * Hook the alarm engine calls before it acts on an alarm broadcast; the host runs the given
 * callback once its own loading has finished.
 */
public interface AlarmCallback {
    void onAlarm(Callback callback);
}
