package yo.widget.forecast.view;

import android.content.Context;
import android.widget.RemoteViews;

import lib.android.AndroidApp;

/**
 * A piece of a small widget (a clock, a forecast, current weather) that builds its own
 * RemoteViews from the layout layoutId, on a background drawable tinted with backgroundColor.
 */
public abstract class SmallWidgetContent {
    protected final Context context = AndroidApp.getInstance().getContext();
    public int layoutId;
    public int textColor = 0xffffff;
    public int backgroundColor;
    public float backgroundAlpha = 1f;
    public int backgroundResId;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews createRemoteViews();
}
