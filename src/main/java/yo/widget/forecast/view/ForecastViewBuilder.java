package yo.widget.forecast.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import app.weather.ForecastInterval;
import app.weather.PrecipitationAmounts;
import app.widget.icon.IconWidgetHelper;
import app.widget.remote.RemoteViewsHelper;
import lib.android.AndroidApp;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.i18n.DateNames;
import rs.lib.mp.time.Clock;
import yo.app.R;
import yo.host.LocationChangeEvent;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetInfo;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.ForecastPendingIntentFactory;
import yo.widget.forecast.ForecastViewListener;
import yo.widget.forecast.LocationForecastIntentFactory;
import yo.widget.forecast.layout.ForecastLayoutConfig;

/**
 * Builds the RemoteViews of a forecast from the forecast of the moment model's location: one cell
 * a local day, from today, with the weekday, the icon of the weather at noon and the highest and
 * lowest temperature, for as many days as the width holds (at most 7, at least 1); a day without
 * forecast ends the row. {@link #build()} gives the whole forecast widget (background, location
 * name, buttons, the day row), {@link #buildStrip()} the day row alone for a nested forecast.
 * A tapped day opens the app at that day, a tapped location name opens the app.
 */
public class ForecastViewBuilder {
    private static final int MAX_DAYS = 7;
    private static final long DAY_MS = 86400000L;

    /**
     * Asks the widget to redraw.
     */
    public final EventFlow<LibEvent> refreshEvent = new EventFlow<>();

    private final Context context = AndroidApp.getInstance().getContext();
    private final MomentModel momentModel;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private ForecastLayoutConfig layoutConfig;
    private ForecastIntentFactory forecastIntentFactory;
    private ForecastPendingIntentFactory pendingIntentFactory;
    private LocationForecastIntentFactory locationIntentFactory;
    private ForecastViewListener listener;
    private WidgetInfo info;
    private int dayCount = 1;
    private int width;
    private int height;
    private boolean portrait;
    private int selectedDay;
    private boolean refreshing;
    private boolean active = true;

    public ForecastViewBuilder(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public void setLayoutConfig(ForecastLayoutConfig layoutConfig) {
        this.layoutConfig = layoutConfig;
    }

    /**
     * Sizes in px.
     *
     * @return true when the size or the number of days changed
     */
    public boolean updateSize(int width, int height, boolean isPortrait) {
        int cellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        int count = Math.max(1, Math.min(MAX_DAYS, width / cellWidth));
        boolean dirty = count != this.dayCount || width != this.width || height != this.height || isPortrait != this.portrait;
        this.dayCount = count;
        this.width = width;
        this.height = height;
        this.portrait = isPortrait;
        return dirty;
    }

    public int getDayCount() {
        return this.dayCount;
    }

    public void setForecastIntentFactory(ForecastIntentFactory factory) {
        this.forecastIntentFactory = factory;
    }

    /**
     * When set, it makes the day taps in place of the forecast intent factory.
     */
    public void setPendingIntentFactory(ForecastPendingIntentFactory factory) {
        this.pendingIntentFactory = factory;
    }

    public void setLocationIntentFactory(LocationForecastIntentFactory factory) {
        this.locationIntentFactory = factory;
    }

    public void setListener(ForecastViewListener listener) {
        this.listener = listener;
    }

    /**
     * The widget's entry in the widget store; its flag shows or hides the buttons.
     */
    public void setInfo(WidgetInfo info) {
        this.info = info;
    }

    public void setSelectedDay(int selectedDay) {
        this.selectedDay = selectedDay;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * An inactive view (a preview) gets no tap actions.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void start() {
    }

    /**
     * Another moment was picked for the location: the days are drawn again.
     */
    public void onLocationChange(LocationChangeEvent event) {
        this.refreshEvent.dispatch(event);
    }

    /**
     * A tap on a forecast item (the intent carries "extra_item_id") redraws the forecast.
     */
    public void handleIntent(Intent intent) {
        if (!intent.hasExtra("extra_item_id")) {
            return;
        }
        this.refreshEvent.dispatch(new LibEvent(LibEvent.CHANGE));
    }

    public RemoteViews build() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.forecast_widget_layout);
        ForecastLayoutConfig config = this.layoutConfig;
        views.setImageViewResource(R.id.widget_background, config.topRounded ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);
        RemoteViewsHelper.setAlpha(views, R.id.widget_background, (int) (config.backgroundAlpha * 255.0f));
        RemoteViewsHelper.setColorFilter(views, R.id.widget_background, config.backgroundColor | 0xff000000);

        LocationInfo locationInfo = this.momentModel.location.getInfo();
        views.setTextViewText(R.id.location_name, locationInfo != null ? locationInfo.getCityName() : "");
        views.setTextColor(R.id.location_name, config.textColor | 0xff000000);
        if (this.active && locationInfo != null && this.locationIntentFactory != null) {
            views.setOnClickPendingIntent(R.id.location_name, this.locationIntentFactory.create(-1, true, locationInfo, 0L));
        }
        boolean buttonsVisible = this.info == null || this.info.areButtonsVisible();
        views.setViewVisibility(R.id.buttons_container, buttonsVisible ? View.VISIBLE : View.GONE);
        RemoteViewsHelper.setAlpha(views, R.id.iv_refresh, this.refreshing ? 51 : 255);

        addDays(views, R.id.forecast_days, locationInfo);
        if (this.listener != null) {
            this.listener.configureRemoteViews(views);
        }
        return views;
    }

    public RemoteViews buildStrip() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.forecast_strip_layout);
        addDays(views, R.id.forecast_days, this.momentModel.location.getInfo());
        return views;
    }

    private void addDays(RemoteViews views, int containerId, LocationInfo locationInfo) {
        views.removeAllViews(containerId);
        if (locationInfo == null) {
            return;
        }
        float offset = locationInfo.getTimeOffset();
        List<ForecastInterval> intervals = this.momentModel.location.weather.forecast.getIntervals();
        List<String> weekdays = DateNames.getShortWeekdayNames();
        int textColor = this.layoutConfig.textColor | 0xff000000;
        long todayLocal = Clock.startOfDay(Clock.localNow(offset));
        for (int i = 0; i < this.dayCount; i++) {
            long dayLocal = todayLocal + i * DAY_MS;
            long startGmt = Clock.localToGmt(dayLocal, offset);
            long finishGmt = startGmt + DAY_MS;
            long noonGmt = startGmt + DAY_MS / 2;
            float max = Float.NaN;
            float min = Float.NaN;
            ForecastInterval noon = null;
            for (ForecastInterval interval : intervals) {
                if (interval.getFinishTime() <= startGmt || interval.getStartTime() >= finishGmt) {
                    continue;
                }
                float t = interval.getWeather().temperature.getValue();
                if (!Float.isNaN(t)) {
                    max = Float.isNaN(max) ? t : Math.max(max, t);
                    min = Float.isNaN(min) ? t : Math.min(min, t);
                }
                // The interval holding noon, else the first one of the day.
                if (noon == null || interval.contains(noonGmt)) {
                    noon = interval;
                }
            }
            if (noon == null) {
                break;
            }
            RemoteViews cell = new RemoteViews(this.context.getPackageName(), R.layout.forecast_day_cell);
            cell.setTextViewText(R.id.day_name, weekdays.get(Clock.getDayOfWeek(dayLocal) - 1));
            cell.setTextColor(R.id.day_name, textColor);
            String temperature = PrecipitationAmounts.formatTemperatureValue(max, false, false) + "/" + PrecipitationAmounts.formatTemperatureValue(min, false, false);
            cell.setTextViewText(R.id.day_temperature, temperature);
            cell.setTextColor(R.id.day_temperature, textColor);
            int icon = this.iconPicker.pickForDayTime(noon.getWeather(), false);
            if (icon == -1) {
                cell.setViewVisibility(R.id.day_icon, View.INVISIBLE);
            } else {
                IconWidgetHelper.INSTANCE.applyIconSet(cell, R.id.day_icon, this.layoutConfig.iconName, IconWidgetHelper.INSTANCE.getDefaultIcon() + icon);
            }
            if (this.active) {
                if (this.pendingIntentFactory != null) {
                    cell.setOnClickPendingIntent(R.id.day_cell, this.pendingIntentFactory.create(i, i == 0, locationInfo, dayLocal));
                } else if (this.forecastIntentFactory != null) {
                    cell.setOnClickPendingIntent(R.id.day_cell, this.forecastIntentFactory.create(i, true, locationInfo, dayLocal));
                }
            }
            views.addView(containerId, cell);
        }
    }

    public void dispose() {
        this.refreshEvent.removeAll();
        this.listener = null;
    }
}
