/*
 * Draws the clock for old API levels. start hooks a ticker listener whose ticks ask the controller
 * to redraw when idle. Each redraw formats the location's local time into the clock and am/pm
 * views. stop detaches the same listener and halts the ticker, so start and stop are meant to be
 * called in pairs.
 */
package yo.widget;

import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Locale;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Ticker;
import yo.app.R;

/**
 * The clock time for API levels below 17: writes the location's local time into the clock and
 * am/pm views and redraws the widget at every minute.
 */
public class LegacyWidgetHelper extends LegacyViewUpdater {
    private boolean largeLayout;
    /**
     * 60000 ms gives one tick per minute of elapsed time, counted from when start ran.
     */
    private final Ticker ticker = new Ticker(60000L);
    private final LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            controller.updateIfIdle();
        }
    };

    public LegacyWidgetHelper(WidgetController controller) {
        super(controller);
    }

    public void setLargeLayout(boolean value) {
        largeLayout = value;
    }

    @Override
    protected void startUpdates() {
        ticker.onTick.addListener(tickListener);
        ticker.start();
    }

    @Override
    protected void stopUpdates() {
        ticker.onTick.removeListener(tickListener);
        ticker.stop();
    }

    @Override
    protected void onUpdate(RemoteViews views) {
        long time = controller.getLocationModel().getMomentModel().moment.getLocalTime();
        int hours = Clock.getHours(time);
        int minutes = Clock.getMinutes(time);
        boolean is24 = DateFormat.is24HourFormat(controller.getContext());
        if (is24) {
            setText(views, R.id.clock, String.format(Locale.US, "%d:%02d", hours, minutes));
            // Cleared so that an AM or PM written by an earlier 12-hour redraw does not linger
            // after a switch to 24-hour format.
            setText(views, R.id.ampm, "");
        } else {
            // Maps hours 0..23 onto 1..12. For example, 0 gives 12 (AM), 12 stays 12 (PM), and 13
            // gives 1 (PM).
            int h12 = hours % 12 == 0 ? 12 : hours % 12;
            setText(views, R.id.clock, String.format(Locale.US, "%d:%02d", h12, minutes));
            setText(views, R.id.ampm, hours < 12 ? "AM" : "PM");
        }
    }
}
