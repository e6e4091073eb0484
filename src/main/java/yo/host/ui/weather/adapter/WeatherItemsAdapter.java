/*
 * Adapts a list of weather-type items to RecyclerView rows. Each row is inflated from
 * R.layout.report_weather_item and filled by WeatherItemViewHolder.bind, and the callback from
 * setOnItemClick is handed to each holder when the holder is created.
 */
package yo.host.ui.weather.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import lib.android.ui.view.util.ViewVisibilityUtils;

import core.ui.weather.report.item.WeatherTypeItem;

import yo.app.R;

public final class WeatherItemsAdapter extends RecyclerView.Adapter<WeatherItemViewHolder> {
    /**
     * Kept as the reference passed in; getItemCount and onBindViewHolder read it directly, so its
     * contents at bind time decide what rows show.
     */
    private final List<? extends WeatherTypeItem> items;
    private Function1<? super WeatherTypeItem, Unit> onItemClick;

    public WeatherItemsAdapter(List<? extends WeatherTypeItem> items) {
        Intrinsics.checkNotNullParameter(items, "items");
        this.items = items;
    }

    public final Function1<WeatherTypeItem, Unit> getOnItemClick() {
        return (Function1<WeatherTypeItem, Unit>) this.onItemClick;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(WeatherItemViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bind(this.items.get(i));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public WeatherItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater from = ViewVisibilityUtils.getInflater(parent);
        // attachToRoot is false because RecyclerView attaches row views itself.
        View view = from.inflate(R.layout.report_weather_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        WeatherItemViewHolder holder = new WeatherItemViewHolder(view);
        // The callback is read once per holder, so setOnItemClick has to be called before rows are
        // created; a later change does not reach holders that already exist.
        holder.setOnClick(getOnItemClick());
        return holder;
    }

    public final void setOnItemClick(Function1<? super WeatherTypeItem, Unit> lVar) {
        this.onItemClick = lVar;
    }
}
