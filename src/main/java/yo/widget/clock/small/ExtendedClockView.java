/*
 * Builds a widget's RemoteViews by nesting two optional child contents, a clock part and a
 * forecast part, into their own containers over a tinted background. The parts are set through the
 * setters before createRemoteViews is called. Each part builds its own RemoteViews during that
 * call, so a change to a part shows on the next build.
 */
package yo.widget.clock.small;

import android.widget.RemoteViews;

import app.widget.remote.RemoteViewsHelper;

import yo.app.R;
import yo.widget.forecast.view.SmallWidgetContent;

public final class ExtendedClockView extends SmallWidgetContent {
    private SmallWidgetContent clockPart;
    private SmallWidgetContent forecastPart;

    public ExtendedClockView() {
        layoutId = R.layout.clock_small_extended_widget_layout;
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // Both containers are cleared before anything is added, so a null part leaves its
        // container empty.
        remoteViews.removeAllViews(R.id.clock_container);
        remoteViews.removeAllViews(R.id.forecast_container);
        remoteViews.setImageViewResource(R.id.widget_background, backgroundResId);
        // The 0–1 float alpha is scaled to the 0–255 int range and truncated; for example 0.5
        // gives 127.
        RemoteViewsHelper.setAlpha(remoteViews, R.id.widget_background, (int) (backgroundAlpha * 255));
        // ORing in 0xff000000 makes the tint fully opaque, so transparency comes only from the
        // alpha set above.
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.widget_background, backgroundColor | 0xff000000);
        SmallWidgetContent smallWidgetContent = clockPart;
        if (smallWidgetContent != null) {
            remoteViews.addView(R.id.clock_container, smallWidgetContent.createRemoteViews());
        }
        SmallWidgetContent smallWidgetContent2 = forecastPart;
        if (smallWidgetContent2 != null) {
            remoteViews.addView(R.id.forecast_container, smallWidgetContent2.createRemoteViews());
        }
        return remoteViews;
    }

    public final void setClockPart(SmallWidgetContent smallWidgetContent) {
        clockPart = smallWidgetContent;
    }

    public final void setForecastPart(SmallWidgetContent smallWidgetContent) {
        forecastPart = smallWidgetContent;
    }
}
