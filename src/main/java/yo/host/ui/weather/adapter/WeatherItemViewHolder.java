/*
 * Binds one weather-type entry into a list row and reports taps on it. bind copies the item's
 * icon, text and highlight state into the row's WeatherTypeView and installs a click listener that
 * hands the bound item to the callback stored through setOnClick. The callback is read at tap
 * time, so it may be set after bind.
 */
package yo.host.ui.weather.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import core.ui.weather.report.item.WeatherTypeItem;

import yo.app.R;
import yo.host.ui.weather.view.WeatherTypeView;

public final class WeatherItemViewHolder extends RecyclerView.ViewHolder {
    private Function1<? super WeatherTypeItem, Unit> onClick;

    public WeatherItemViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }

    /**
     * Looks the view up on every call instead of caching it; a row layout without
     * R.id.weather_type fails the non-null check here.
     */
    private final WeatherTypeView getWeatherTypeView() {
        View findViewById = this.itemView.findViewById(R.id.weather_type);
        Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.weather_type)");
        return (WeatherTypeView) findViewById;
    }

    public final void bind(final WeatherTypeItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        getWeatherTypeView().setIconResId(item.getIconResId());
        getWeatherTypeView().setText(item.getText());
        // A new listener capturing this item is installed on each bind, so a recycled row reports
        // the item it now shows.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                WeatherItemViewHolder.onItemClicked(WeatherItemViewHolder.this, item, view);
            }
        });
        getWeatherTypeView().setHighLighted(item.isHighlighted());
        // The highlighted icon replaces the normal one only when the item is highlighted and its
        // highlighted id is not -1; otherwise the icon set above stays.
        if (item.isHighlighted() && item.getHighlightedIconResId() != -1) {
            getWeatherTypeView().setIconResId(item.getHighlightedIconResId());
        }
    }

    private static final void onItemClicked(WeatherItemViewHolder holder, WeatherTypeItem item, View view) {
        Function1<WeatherTypeItem, Unit> onClick;
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        // With no callback set, the tap is ignored.
        if (holder.getOnClick() == null || (onClick = holder.getOnClick()) == null) {
            return;
        }
        onClick.invoke(item);
    }

    public final Function1<WeatherTypeItem, Unit> getOnClick() {
        return (Function1<WeatherTypeItem, Unit>) this.onClick;
    }

    public final void setOnClick(Function1<? super WeatherTypeItem, Unit> lVar) {
        this.onClick = lVar;
    }
}
