/*
 * Holds the texts, weather icon and click intent of a small inspector widget and turns them into
 * RemoteViews on small_inspector_layout. It applies the background image, alpha and tint and the
 * text colour set on the base content.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.widget.icon.IconWidgetHelper;
import app.widget.remote.RemoteViewsHelper;

import yo.app.R;
import yo.widget.forecast.view.SmallWidgetContent;

public class SmallInspectorContent extends SmallWidgetContent {
    public String topText;
    public String bottomText;
    public String temperatureText;
    public boolean showWeatherIcon;
    public int weatherIconTint;
    public String weatherIconName;
    public PendingIntent clickIntent;

    public SmallInspectorContent() {
        setLayoutId(R.layout.small_inspector_layout);
    }

    /**
     * A null text leaves the layout's text in place, but the colour is still set. OR-ing with
     * 0xff000000 forces full opacity, whatever alpha textColor carries.
     */
    private void setTextWithColor(RemoteViews remoteViews, int resId, String text) {
        if (text != null) {
            remoteViews.setTextViewText(resId, text);
        }
        remoteViews.setTextColor(resId, textColor | 0xff000000);
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setImageViewResource(R.id.widget_background, backgroundResId);
        // backgroundAlpha is a 0–1 fraction scaled to 0–255. For example, 0.5 becomes 127 because
        // the cast truncates 127.5.
        RemoteViewsHelper.setAlpha(remoteViews, R.id.widget_background, (int) (backgroundAlpha * 255.0f));
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.widget_background, 0xff000000 | backgroundColor);

        // INVISIBLE rather than GONE keeps the icon's space, so the texts do not shift when the
        // icon is hidden.
        remoteViews.setViewVisibility(R.id.weather_icon, showWeatherIcon ? View.VISIBLE : View.INVISIBLE);
        if (showWeatherIcon) {
            IconWidgetHelper.INSTANCE.applyIconSet(remoteViews, R.id.weather_icon, this.weatherIconName, this.weatherIconTint);
        }

        setTextWithColor(remoteViews, R.id.temperature, temperatureText);
        setTextWithColor(remoteViews, R.id.top, topText);
        setTextWithColor(remoteViews, R.id.bottom, bottomText);

        remoteViews.setOnClickPendingIntent(R.id.root, clickIntent);

        return remoteViews;
    }
}
