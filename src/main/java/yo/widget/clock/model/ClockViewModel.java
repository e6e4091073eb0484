package yo.widget.clock.model;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Locale;
import java.util.TimeZone;

import lib.android.app.system.AlarmHelper;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetInfo;
import yo.widget.clock.layout.ClockViewParams;
import yo.widget.clock.layout.TemperatureLayout;

/**
 * Works out the clock widget's content: the clocks run in the location's time zone, am/pm shows
 * in 12-hour mode, the next alarm clock shows when one is set. The clock fills 45% of the widget
 * height and at most 70% of its width; am/pm is a third of it, on the same baseline.
 */
public class ClockViewModel {
    private final Context context;
    private int width;
    private int height;
    private WidgetInfo widgetInfo;
    private MomentModel momentModel;
    private String locationName;

    public ClockViewModel(Context context) {
        this.context = context;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWidgetInfo(WidgetInfo info) {
        this.widgetInfo = info;
    }

    public void setMomentModel(MomentModel model) {
        this.momentModel = model;
    }

    public void setLocationName(String name) {
        this.locationName = name;
    }

    /**
     * "GMT+05:30" for an offset of 5.5 hours.
     */
    static String formatTimeZone(float offsetHours) {
        int minutes = Math.round(Math.abs(offsetHours) * 60);
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetHours < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    public ClockViewData build() {
        ClockViewData data = new ClockViewData();
        LocationInfo info = momentModel != null ? momentModel.location.getInfo() : null;
        float offset = info != null ? info.getTimeOffset() : Float.NaN;
        data.timeZone = Float.isNaN(offset) ? TimeZone.getDefault().getID() : formatTimeZone(offset);
        data.ampmVisible = !DateFormat.is24HourFormat(context);
        data.dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd");
        String alarm = AlarmHelper.getNextAlarmText(context);
        data.alarmVisible = alarm != null;
        data.alarmTime = alarm;
        float density = context.getResources().getDisplayMetrics().density;
        // Tall widgets (145dp and more) have room for the location name under the clock.
        data.locationBelow = height >= 145 * density;
        int h = height > 0 ? height : (int) (110 * density);
        int w = width > 0 ? width : (int) (250 * density);
        ClockViewParams clock = new TemperatureLayout(context).measure((int) (w * 0.7f), (int) (h * 0.45f), "00:00", 0);
        data.layout.clockParams = clock;
        int ampmSize = Math.max(1, clock.textSize / 3);
        data.layout.ampmParams = new ClockViewParams(ampmSize, clock.paddingTop + clock.textSize - ampmSize, clock.paddingBottom);
        return data;
    }
}
