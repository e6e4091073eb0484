/*
 * Draws the clock widget's date and next-alarm row into the widget's RemoteViews and redraws it
 * once a day. On each update, onUpdate fills the row through updateDateAndAlarm, pushes the views
 * to AppWidgetManager, then re-arms a Ticker for just after the next local midnight. The tick
 * calls controller.updateIfIdle and re-arms the ticker again. startUpdates and stopUpdates attach
 * and detach the tick listener. The width setters must be called before an update, because the
 * layout choice reads availableWidth and bigView.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import lib.android.system.settings.LocationSettingsNavigator;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.i18n.DateNames;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.DateFormatter;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.Ticker;

import app.widget.remote.RemoteViewsHelper;
import yo.app.R;
import lib.android.app.system.AlarmHelper;
import yo.widget.clock.util.TextMeasurer;

/**
 * Clock widget view updater helper.
 * Handles clock widget specific elements: date and alarm clock.
 */
public class ClockWidgetUpdater extends LegacyViewUpdater {
    private final TextMeasurer textMeasurer;
    private final Context context;
    /**
     * Chooses between the big-view and small-view date text size used to measure the long date.
     */
    private boolean bigView;
    private int widgetWidth;
    /**
     * Pixel budget for the date plus alarm row; the check is a strict less-than, so at zero the
     * alarm is always hidden.
     */
    private int availableWidth;
    private LibEventListener tickListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            onTimeTick(event);
        }
    };
    /**
     * Built with a one-second delay, but scheduleNextUpdate replaces the delay before every start,
     * so in practice it fires just after local midnight.
     */
    private Ticker ticker = new Ticker(1000L);

    public ClockWidgetUpdater(WidgetController controller) {
        super(controller);
        textMeasurer = new TextMeasurer(controller.context);
        context = controller.context;
    }

    private String formatShortDate() {
        long time = controller.getLocationModel().getMomentModel().moment.getLocalTime();
        // The weekday from Clock is used minus one as the index into the name list.
        String weekdayName = DateNames.getShortWeekdayNames().get(Clock.getWeekday(time) - 1);
        String day = "" + Clock.getDayOfMonth(time);
        int month = Clock.getMonth(time);
        return DateFormatter.format(weekdayName, DateNames.getMonthNames().get(month), day,
                ErrorStrings.getDateFormat(ErrorStrings.getLocale()));
    }

    private String formatLongDate() {
        long time = controller.getLocationModel().getMomentModel().moment.getLocalTime();
        String weekdayName = DateNames.getWeekdayNames().get(Clock.getWeekday(time) - 1);
        String day = "" + Clock.getDayOfMonth(time);
        int month = Clock.getMonth(time);
        return DateFormatter.format(weekdayName, DateNames.getMonthNames().get(month), day,
                ErrorStrings.getDateFormat(ErrorStrings.getLocale()));
    }

    /**
     * Each midnight tick refreshes the widget only if the controller is idle, then arms the next
     * midnight.
     */
    private void onTimeTick(LibEvent event) {
        controller.updateIfIdle();
        scheduleNextUpdate();
    }

    /**
     * Writes the short date first as the fallback. If an alarm is set, it measures the long date
     * and alarm text to decide whether both fit. The long date replaces the short one only when
     * the alarm row is shown.
     */
    private void updateDateAndAlarm(RemoteViews views) {
        controller.getLocationModel().getMomentModel().moment.getLocalTime();
        //date
        String dateIntervalsString = formatShortDate();
        setText(views, R.id.date, dateIntervalsString);

        //alarm
        String alarmTimeString = AlarmHelper.INSTANCE.getNextAlarmText(context);
        boolean visible = !TextUtils.isEmpty(alarmTimeString);
        if (visible) {
            int noGapWidth = 0;
            int paddingBetweenDateAndAlarm = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
            noGapWidth += paddingBetweenDateAndAlarm;
            int alarmIconSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            noGapWidth += alarmIconSize;
            int dateTextSize = bigView
                    ? context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
                    : context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
            String dateString = formatLongDate();
            // The measurer is shared, so its text size must be set before both measure calls.
            textMeasurer.textSize = dateTextSize;
            int dateWidth = textMeasurer.measure(dateString);
            int alarmTextWidth = textMeasurer.measure(alarmTimeString);
            noGapWidth += dateWidth;
            noGapWidth += alarmTextWidth;
            noGapWidth += paddingBetweenDateAndAlarm;
            // Example: padding 8 + icon 16 + date 150 + alarm 40 + padding 8 = 222, so the alarm
            // shows only if availableWidth is 223 or more.
            visible = noGapWidth < availableWidth;
            if (visible) {
                setText(views, R.id.date, dateString);
            }
        }
        // With no alarm text, or when the row does not fit, the whole alarm container is removed
        // from the layout.
        views.setViewVisibility(R.id.alarm_container, visible ? View.VISIBLE : View.GONE);
        if (visible) {
            setText(views, R.id.alarm_time, alarmTimeString);
            RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, controller.getSettings().foregroundColor);
            // Tapping the alarm row opens the system alarm settings.
            PendingIntent alarmSettingsPendingIntent = PendingIntent.getActivity(context, 0, LocationSettingsNavigator.createAlarmSettingsIntent(), 0);
            views.setOnClickPendingIntent(R.id.alarm_container, alarmSettingsPendingIntent);
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(controller.getContext());
        manager.updateAppWidget(controller.getLocationModel().getWidgetInfo().appWidgetId, views);
    }

    private void scheduleNextUpdate() {
        Moment momentModel = controller.getLocationModel().getMomentModel().moment;
        ticker.stop();
        // A moment that is not live does not advance, so no midnight tick is scheduled and the
        // ticker stays stopped.
        if (!momentModel.isLive()) {
            return;
        }
        // Fire shortly after the next midnight
        long nextTick = 86400000L - momentModel.getLocalTime() % 86400000L + 100L;
        ticker.setDelay(nextTick);
        ticker.start();
    }

    @Override
    protected void stopUpdates() {
        ticker.onTick.removeListener(tickListener);
        ticker.stop();
    }

    @Override
    protected void startUpdates() {
        // Only attaches the listener; the ticker itself is started by scheduleNextUpdate during
        // onUpdate.
        ticker.onTick.addListener(tickListener);
    }

    @Override
    protected void onUpdate(RemoteViews views) {
        updateDateAndAlarm(views);
        scheduleNextUpdate();
    }

    public void setWidgetWidth(int value) {
        widgetWidth = value;
    }

    public void setBigView(boolean value) {
        bigView = value;
    }

    public void setAvailableWidth(int value) {
        availableWidth = value;
    }
}
