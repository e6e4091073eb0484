package yo.widget.clock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.widget.icon.IconWidgetHelper;
import lib.android.AndroidApp;
import rs.lib.mp.time.Clock;
import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.clock.model.ClockViewData;
import yo.widget.clock.model.ClockViewModel;
import yo.widget.clock.small.ExtendedClockView;
import yo.widget.clock.small.SmallClockView;
import yo.widget.forecast.ForecastDayPendingIntentFactory;
import yo.widget.forecast.ForecastPendingIntentFactory;
import yo.widget.forecast.layout.ForecastLayoutConfig;
import yo.widget.forecast.view.ForecastViewBuilder;
import yo.widget.forecast.view.SmallWidgetContent;

/**
 * Builds the clock widget with a forecast (type 6): a small clock (time and date in the location's
 * time zone, location name, current temperature and weather icon) over a row of forecast days.
 * A tap on the refresh and on the settings button use the intents of {@link #getCallbacks()}, a tap
 * on the widget opens the app (the day intent with no time), a tap on the date the day intent of
 * today, a tap on a forecast day the forecast intent of that day (today's opens the app, a later
 * day's comes back to {@link #handleIntent} and opens the app at that day).
 */
public class ForecastController {
    private final Context context = AndroidApp.getInstance().getContext();
    private final MomentModel momentModel;
    private final Callbacks callbacks = new Callbacks();
    private final ClockViewModel clockModel;
    private final ForecastViewBuilder forecastView;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private ForecastLayoutConfig layoutConfig;
    private ForecastDayPendingIntentFactory dayPendingIntentFactory;
    private int selectedDay;
    private boolean refreshing;
    private boolean active = true;

    public ForecastController(MomentModel momentModel) {
        this.momentModel = momentModel;
        this.clockModel = new ClockViewModel(this.context);
        this.clockModel.setMomentModel(momentModel);
        this.forecastView = new ForecastViewBuilder(momentModel);
    }

    public Callbacks getCallbacks() {
        return this.callbacks;
    }

    public void setLayoutConfig(ForecastLayoutConfig layoutConfig) {
        this.layoutConfig = layoutConfig;
        this.forecastView.setLayoutConfig(layoutConfig);
    }

    public void setPendingIntentFactory(ForecastPendingIntentFactory factory) {
        this.forecastView.setPendingIntentFactory(factory);
    }

    public void setDayPendingIntentFactory(ForecastDayPendingIntentFactory factory) {
        this.dayPendingIntentFactory = factory;
    }

    /**
     * Sizes in px; the forecast takes the whole width.
     */
    public void resize(int width, int height, boolean isPortrait) {
        this.clockModel.setSize(width, height);
        this.forecastView.updateSize(width, height, isPortrait);
    }

    /**
     * A tap on a later forecast day (its broadcast carries the day's date) opens the app at that day.
     */
    public void handleIntent(Intent intent) {
        WidgetController.openLocationActivity(this.context, intent.getStringExtra("locationId"), intent.getStringExtra("date"), null);
    }

    public void setSelectedDay(int selectedDay) {
        this.selectedDay = selectedDay;
        this.forecastView.setSelectedDay(selectedDay);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * An inactive widget (a preview) gets no tap actions and no buttons.
     */
    public void setActive(boolean active) {
        this.active = active;
        this.forecastView.setActive(active);
    }

    public RemoteViews build() {
        ForecastLayoutConfig config = this.layoutConfig;
        LocationInfo info = this.momentModel.location.getInfo();
        ClockViewData data = this.clockModel.build();

        SmallClockView clock = new SmallClockView();
        clock.textColor = config.textColor;
        clock.setTimeZone(data.timeZone);
        clock.setAmpmVisible(data.ampmVisible);
        clock.setDateFormat(data.dateFormat != null ? data.dateFormat.toString() : null);
        clock.setTimeViewParams(data.layout.clockParams);
        clock.setAmpmViewParams(data.layout.ampmParams);
        clock.setLocationText(info != null ? info.getCityName() : "");

        Weather weather = this.momentModel.weather;
        clock.setTemperatureText(PrecipitationAmounts.formatTemperature(weather, false, false));
        int icon = this.iconPicker.pickForDayTime(weather, this.momentModel.isAstroReady());
        boolean iconVisible = weather.available && !weather.isThunderstorm() && icon != -1;
        clock.setWeatherIconVisible(iconVisible);
        clock.setWeatherIconName(config.iconName);
        clock.setWeatherIconIndex(IconWidgetHelper.INSTANCE.getDefaultIcon() + icon);

        clock.setButtonsVisible(this.active);
        // 51 of 255 dims the refresh icon while refreshing.
        clock.setRefreshAlpha(this.refreshing ? 51 : 255);
        if (this.active) {
            clock.setRefreshClickIntent(this.callbacks.provide(this.callbacks.clickIntentProvider));
            clock.setConfigClickIntent(this.callbacks.provide(this.callbacks.configurationIntentProvider));
            if (this.dayPendingIntentFactory != null && info != null) {
                long today = Clock.startOfDay(Clock.localNow(info.getTimeOffset()));
                clock.setRootClickIntent(this.dayPendingIntentFactory.create(0, true, info, 0L));
                clock.setDateClickIntent(this.dayPendingIntentFactory.create(0, true, info, today));
            }
        }

        ExtendedClockView view = new ExtendedClockView();
        view.backgroundResId = config.topRounded ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        view.backgroundColor = config.backgroundColor;
        view.backgroundAlpha = config.backgroundAlpha;
        view.setClockPart(clock);
        view.setForecastPart(new ForecastPart(this.forecastView));
        return view.createRemoteViews();
    }

    /**
     * Makes a tap action of the widget.
     */
    public interface IntentProvider {
        PendingIntent get();
    }

    /**
     * The widget's tap actions: the refresh button and the settings button.
     */
    public static class Callbacks {
        private IntentProvider clickIntentProvider;
        private IntentProvider configurationIntentProvider;

        public void setClickIntentProvider(IntentProvider provider) {
            this.clickIntentProvider = provider;
        }

        public void setConfigurationIntentProvider(IntentProvider provider) {
            this.configurationIntentProvider = provider;
        }

        private PendingIntent provide(IntentProvider provider) {
            return provider != null ? provider.get() : null;
        }
    }

    /**
     * The forecast row as a part of the small widget.
     */
    private static class ForecastPart extends SmallWidgetContent {
        private final ForecastViewBuilder builder;

        ForecastPart(ForecastViewBuilder builder) {
            this.builder = builder;
        }

        @Override
        public RemoteViews createRemoteViews() {
            return this.builder.buildStrip();
        }
    }
}
