/*
 * Holds the texts, sizes, visibility flags and click intents of a small clock widget, and turns
 * them into one RemoteViews on each createRemoteViews call. The setters only store values, and no
 * view is touched until the build. The build applies the background, time, AM/PM, date, location,
 * wind, temperature, weather icon, buttons and click handlers, in that order. Text colour comes
 * from the inherited textColor with full alpha forced. Each ClockViewParams that is set overrides
 * the text size and vertical padding of its view. A weather icon name must be set before the icon
 * is made visible, or the build throws.
 */
package yo.widget.clock.small;

import android.app.PendingIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

import app.widget.icon.IconWidgetHelper;
import app.widget.remote.RemoteViewsHelper;

import rs.lib.mp.Flags;

import rs.lib.mp.Logger;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.clock.layout.ClockViewParams;
import yo.widget.forecast.view.SmallWidgetContent;

public final class SmallClockView extends SmallWidgetContent {
    /**
     * A null params field leaves the layout's own text size and padding for that view.
     */
    private ClockViewParams timeViewParams;
    private ClockViewParams ampmViewParams;
    private ClockViewParams dateViewParams;
    private ClockViewParams locationViewParams;
    private ClockViewParams temperatureViewParams;
    /**
     * Time and date intents are optional. The root, configuration and refresh intents are always
     * passed to their views.
     */
    private PendingIntent refreshClickIntent;
    private PendingIntent configClickIntent;
    private PendingIntent timeClickIntent;
    private PendingIntent dateClickIntent;
    private PendingIntent rootClickIntent;

    private String windText = "";

    private String timeZone;
    private boolean ampmVisible;
    private String dateFormat;
    private String temperatureText = "";
    private String locationText = "";
    private String dateText = "";
    private String timeText = "";
    private String weatherIconName;
    private int weatherIconIndex;
    private int refreshAlpha;
    private boolean buttonsVisible;
    /**
     * Null by default, which leaves the layout's own AM/PM text in place.
     */
    private String ampmText;
    private boolean weatherIconVisibleFlag;

    public SmallClockView() {
        setLayoutId(R.layout.clock_small_widget_layout);
    }

    /**
     * An empty or null text hides the view with GONE, so it takes no space. Otherwise it is
     * shown and the text is set.
     */
    private final void applyTextVisibility(RemoteViews remoteViews, int viewId, String textValue) {
        boolean textVisible = !TextUtils.isEmpty(textValue);
        remoteViews.setViewVisibility(viewId, textVisible ? View.VISIBLE : View.GONE);
        if (textVisible) {
            applyTextView(remoteViews, viewId, textValue);
        }
    }

    private final void applyTextView(RemoteViews remoteViews, int viewId, String textValue) {
        // A null text keeps the layout's text, but the colour below is still applied.
        if (textValue != null) {
            remoteViews.setTextViewText(viewId, textValue);
        }
        // Forcing the top byte to 0xff keeps text opaque even when textColor has a low alpha;
        // 0x00336699 becomes 0xff336699.
        remoteViews.setTextColor(viewId, 0xff000000 | textColor);
    }

    /**
     * Only the flag is stored. When it is true, createRemoteViews also requires weatherIconName.
     */
    public final void setWeatherIconVisible(boolean weatherIconVisibleFlag) {
        this.weatherIconVisibleFlag = weatherIconVisibleFlag;
    }

    @Override
    public RemoteViews createRemoteViews() {
        // A fresh RemoteViews is made on every call, so each build sets every property again
        // rather than patching an earlier one.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setImageViewResource(R.id.widget_background, backgroundResId);
        RemoteViewsHelper.setAlpha(remoteViews, R.id.widget_background, (int) (backgroundAlpha * 255));
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.widget_background, backgroundColor | 0xff000000);
        applyTextView(remoteViews, R.id.clock, timeText);

        ClockViewParams clockViewParams = timeViewParams;
        int visibility;
        if (clockViewParams != null) {
            // Sizes are given in pixels. Only top and bottom padding come from the params; left
            // and right are reset to 0.
            RemoteViewsHelper.setTextSizePx(remoteViews, R.id.clock, clockViewParams.textSize);
            remoteViews.setViewPadding(R.id.clock, 0, clockViewParams.paddingTop, 0, clockViewParams.paddingBottom);
            if (WidgetController.debugMode) {
                Logger.debug("ClockSmallView", Intrinsics.stringPlus("getRemoteViews: timeViewParams ", clockViewParams));
            }
        }

        boolean ampmEnabled = Flags.ampmEnabled;
        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden AM/PM marker takes no space.
        visibility = ampmVisible ? 0 : 8;
        remoteViews.setViewVisibility(R.id.ampm, visibility);
        applyTextView(remoteViews, R.id.ampm, ampmText);
        ClockViewParams ampmParams = ampmViewParams;
        if (ampmParams != null) {
            RemoteViewsHelper.setTextSizePx(remoteViews, R.id.ampm, ampmParams.textSize);
            remoteViews.setViewPadding(R.id.ampm, 0, ampmParams.paddingTop, 0, ampmParams.paddingBottom);
        }

        applyTextView(remoteViews, R.id.date, dateText);
        ClockViewParams dateParams = dateViewParams;
        if (dateParams != null) {
            RemoteViewsHelper.setTextSizePx(remoteViews, R.id.date, dateParams.textSize);
            remoteViews.setViewPadding(R.id.date, 0, dateParams.paddingTop, 0, dateParams.paddingBottom);
            if (WidgetController.debugMode) {
                Logger.debug("ClockSmallView", Intrinsics.stringPlus("getRemoteViews: dateViewParams ", dateParams));
            }
        }
        // The same pattern goes to both the 24-hour and the 12-hour setter, so the date looks the
        // same under either clock setting. The methods are invoked by name on the date view when
        // the views are applied.
        if (!TextUtils.isEmpty(dateFormat)) {
            remoteViews.setCharSequence(R.id.date, "setFormat24Hour", dateFormat);
            remoteViews.setCharSequence(R.id.date, "setFormat12Hour", dateFormat);
        }
        // With a null or empty zone, the three views keep their default zone. Otherwise all three
        // get the same zone, so the time, AM/PM and date agree.
        if (!TextUtils.isEmpty(timeZone)) {
            remoteViews.setString(R.id.date, "setTimeZone", timeZone);
            remoteViews.setString(R.id.ampm, "setTimeZone", timeZone);
            remoteViews.setString(R.id.clock, "setTimeZone", timeZone);
        }

        // The location line disappears entirely when there is no location text.
        applyTextVisibility(remoteViews, R.id.location_name, locationText);
        ClockViewParams locationParams = locationViewParams;
        if (locationParams != null) {
            RemoteViewsHelper.setTextSizePx(remoteViews, R.id.location_name, locationParams.textSize);
            remoteViews.setViewPadding(R.id.location_name, 0, locationParams.paddingTop, 0, locationParams.paddingBottom);
            Logger.warning("ClockSmallView", Intrinsics.stringPlus("getRemoteViews: locationViewParams ", locationParams));
        }

        // The wind line goes through the hiding path, so its default empty text keeps it GONE.
        applyTextVisibility(remoteViews, R.id.wind, windText);
        // The temperature stays visible even when its text is empty.
        applyTextView(remoteViews, R.id.temperature, temperatureText);
        ClockViewParams tempParams = temperatureViewParams;
        if (tempParams != null) {
            RemoteViewsHelper.setTextSizePx(remoteViews, R.id.temperature, tempParams.textSize);
            // Unlike the other views, the temperature keeps a left padding from its params; only
            // its right padding is zeroed.
            remoteViews.setViewPadding(R.id.temperature, tempParams.paddingLeft, tempParams.paddingTop, 0, tempParams.paddingBottom);
            Logger.debug("ClockSmallView", Intrinsics.stringPlus("getRemoteViews: temperatureViewParams ", tempParams));
        }

        boolean iconVisible = weatherIconVisibleFlag;
        // A hidden icon uses INVISIBLE, not GONE, so it still holds its space and the layout
        // does not shift.
        remoteViews.setViewVisibility(R.id.weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
        if (iconVisible) {
            String iconName = weatherIconName;
            // A null name throws IllegalStateException here and aborts the whole build.
            if (iconName == null) {
                throw new IllegalStateException("Required value was null.");
            }
            IconWidgetHelper.INSTANCE.applyIconSet(remoteViews, R.id.weather_icon, iconName, weatherIconIndex);
        }
        // Hidden buttons use GONE, so they free their space.
        remoteViews.setViewVisibility(R.id.buttons_container, buttonsVisible ? View.VISIBLE : View.GONE);
        // The button icons take textColor as given, without the forced opaque alpha that the texts
        // get.
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_configuration, textColor);
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_refresh, textColor);
        // refreshAlpha goes straight to setAlpha on the same int scale the background uses after
        // its float is multiplied by 255.
        RemoteViewsHelper.setAlpha(remoteViews, R.id.iv_refresh, refreshAlpha);
        remoteViews.setOnClickPendingIntent(R.id.root, rootClickIntent);
        // Time and date handlers are attached only when an intent was set; otherwise those views
        // get no handler of their own from this build.
        PendingIntent timeIntent = timeClickIntent;
        if (timeIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.time, timeIntent);
        }
        PendingIntent dateIntent = dateClickIntent;
        if (dateIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.date, dateIntent);
        }
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, configClickIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, refreshClickIntent);
        return remoteViews;
    }

    public final ClockViewParams getAmpmViewParams() {
        return ampmViewParams;
    }

    public final boolean isAmpmVisible() {
        return ampmVisible;
    }

    public final ClockViewParams getTimeViewParams() {
        return timeViewParams;
    }

    public final void setAmpmText(String value) {
        ampmText = value;
    }

    public final void setAmpmViewParams(ClockViewParams clockViewParams) {
        ampmViewParams = clockViewParams;
    }

    public final void setAmpmVisible(boolean value) {
        ampmVisible = value;
    }

    public final void setDateText(String value) {
        dateText = value;
    }

    /**
     * A null or empty format leaves the date view's own patterns.
     */
    public final void setDateFormat(String value) {
        dateFormat = value;
    }

    public final void setWeatherIconIndex(int value) {
        weatherIconIndex = value;
    }

    public final void setLocationText(String value) {
        locationText = value;
    }

    public final void setConfigClickIntent(PendingIntent pendingIntent) {
        configClickIntent = pendingIntent;
    }

    public final void setDateClickIntent(PendingIntent pendingIntent) {
        dateClickIntent = pendingIntent;
    }

    public final void setRefreshClickIntent(PendingIntent pendingIntent) {
        refreshClickIntent = pendingIntent;
    }

    public final void setRootClickIntent(PendingIntent pendingIntent) {
        rootClickIntent = pendingIntent;
    }

    public final void setTimeClickIntent(PendingIntent pendingIntent) {
        timeClickIntent = pendingIntent;
    }

    public final void setRefreshAlpha(int value) {
        refreshAlpha = value;
    }

    public final void setButtonsVisible(boolean value) {
        buttonsVisible = value;
    }

    public final void setTemperatureText(String value) {
        temperatureText = value;
    }

    public final void setTemperatureViewParams(ClockViewParams clockViewParams) {
        temperatureViewParams = clockViewParams;
    }

    public final void setTimeText(String value) {
        timeText = value;
    }

    public final void setTimeViewParams(ClockViewParams clockViewParams) {
        timeViewParams = clockViewParams;
    }

    /**
     * A null or empty zone leaves the three time views on their default zone.
     */
    public final void setTimeZone(String value) {
        timeZone = value;
    }

    public final void setWeatherIconName(String value) {
        weatherIconName = value;
    }
}
