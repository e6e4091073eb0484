/*
 * Drives a RecyclerView of weather list rows held in one mutable list. Each item's type-enum
 * ordinal is its view type. onCreateViewHolder maps each known ordinal to a layout and a holder,
 * wiring clicks back to this adapter; unknown types throw. Binding delegates to the holder and
 * then reports the item to an optional bound listener. Callers install optional callbacks through
 * the setters, and binders read them through the getters when a click happens, so listeners can be
 * set or replaced after rows exist. Provider rows select themselves through selectItem, which
 * clears the first selected item before marking the clicked one.
 */
package yo.host.ui.weather;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.app.R;
import yo.host.ui.weather.settings.HeaderListItem;
import yo.host.ui.weather.settings.WeatherItemType;
import yo.host.ui.weather.settings.WeatherListItem;

public final class ProviderAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * Public, and called with the position whenever selectItem changes the selection; it is not
     * called when the clicked item was already selected.
     */
    public Function1<? super Integer, Unit> onPositionSelected;
    /**
     * Shared backing list read by getItemCount, getItemViewType and onBindViewHolder; the list
     * itself changes only through addItems and replaceItems, which both notify the view.
     */
    private List<WeatherListItem> stations = new ArrayList<>();
    private Function1<? super HeaderListItem, Unit> onProviderClick;
    private Function1<? super Integer, Unit> onStationClick;
    private Function1<? super WeatherListItem, Unit> onItemBound;
    private Function1<? super Integer, Unit> onLinkClick;
    private Function0<Unit> onRetryClick;

    private final void selectItem(int pos) {
        // Clicking the already-selected item does nothing: no redraw and no callback.
        if (stations.get(pos).isSelected()) {
            return;
        }

        int selectedIndex = -1;
        // Only the first selected item found is cleared, and both the old and new positions are
        // redrawn. Example: with item 2 selected, selecting 5 unselects 2, marks 5, notifies both,
        // then calls onPositionSelected(5).
        for (int i=0;i<stations.size();i++) {
            if (stations.get(i).isSelected()) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex != -1) {
            stations.get(selectedIndex).setSelected(false);
            notifyItemChanged(selectedIndex);
        }

        stations.get(pos).setSelected(true);
        notifyItemChanged(pos);
        if (pos >= 0) {
            Function1<? super Integer, Unit> onPositionSelected = this.onPositionSelected;
            if (onPositionSelected != null) {
                onPositionSelected.invoke(pos);
            }
        }
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal doubles as the view type, so onCreateViewHolder must compare against
        // the same WeatherItemType ordinals.
        return stations.get(position).getType().ordinal();
    }

    public final void addItems(List<? extends WeatherListItem> items) {
        // Appends and redraws the whole list; no per-range change notification is sent.
        stations.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * @return returns index of an element or -1 if not found.
     */
    public final int indexOfStation(WeatherListItem station) {
        // Matches by reference, so an equal but distinct item returns -1.
        int result = -1;
        int i = 0;
        for (WeatherListItem listItem : stations) {
            if ((listItem == station)) { // compare exact instances by the references
                result = i;
                break;
            }
            i++;
        }
        return result;
    }

    public final Function1<HeaderListItem, Unit> getProviderListener() {
        // The unchecked cast narrows the stored wildcard type; the result may be null when no
        // listener is set.
        return (Function1<HeaderListItem, Unit>) onProviderClick;
    }

    public final Function1<Integer, Unit> getStationListener() {
        return (Function1<Integer, Unit>) onStationClick;
    }

    public final Function1<Integer, Unit> getLinkListener() {
        return (Function1<Integer, Unit>) onLinkClick;
    }

    public final Function0<Unit> getRetryListener() {
        return onRetryClick;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // onItemBound runs after the holder has bound the item, once per bind, including rebinds
        // caused by notifyItemChanged.
        holder.bind(position, stations.get(position));
        Function1<? super WeatherListItem, Unit> onItemBound = this.onItemBound;
        if (onItemBound != null) {
            onItemBound.invoke(stations.get(position));
        }
    }

    private final ItemViewHolder createErrorHolder(View view) {
        return ItemViewHolder.Companion.create(view, new ErrorItemBinder(view, this));
    }

    private final ItemViewHolder createLinkHolder(View view) {
        return ItemViewHolder.Companion.create(view, new LinkItemBinder(view, this));
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder result;
        // Each branch inflates a type-specific layout without attaching it to the parent, as
        // RecyclerView requires, then builds the matching holder.
        if (viewType == WeatherItemType.TYPE_PROVIDER.ordinal()) {
            LayoutInflater inflater = ViewVisibilityUtils.getLayoutInflater(parent);
            final View itemView = inflater.inflate(R.layout.current_provider_item_layout, parent, false);
            ProviderItemViewHolder providerItemViewHolder = new ProviderItemViewHolder(itemView);
            result = providerItemViewHolder;
            // Provider rows route clicks to selectItem, which updates selection state and notifies
            // onPositionSelected.
            final class ProviderSelectCallback extends Lambda implements Function1 {
                ProviderSelectCallback() {
                    super(1);
                }

                public final void selectAt(int position) {
                    selectItem(position);
                }

                @Override
                public Object invoke(Object position) {
                    this.selectAt(((Number) position).intValue());
                    return Unit.INSTANCE;
                }
            }
            providerItemViewHolder.setOnItemClickListener(new ProviderSelectCallback());
        } else if (viewType == WeatherItemType.TYPE_STATION.ordinal()) {
            LayoutInflater inflater = ViewVisibilityUtils.getLayoutInflater(parent);
            final View itemView = inflater.inflate(R.layout.station_item_layout, parent, false);
            Object df = WeatherItemViewHolder.formatter;
            WeatherItemViewHolder weatherItemViewHolder = new WeatherItemViewHolder(itemView);
            result = weatherItemViewHolder;
            // Station rows only forward the position to the station listener, looked up at click
            // time; selection state is untouched.
            final class StationClickCallback extends Lambda implements Function1 {
                StationClickCallback() {
                    super(1);
                }

                public final void selectAt(int position) {
                    Function1<Integer, Unit> clickListener = getStationListener();
                    if (clickListener != null) clickListener.invoke(position);
                }

                @Override
                public Object invoke(Object position) {
                    this.selectAt(((Number) position).intValue());
                    return Unit.INSTANCE;
                }
            }
            weatherItemViewHolder.setClickListener(new StationClickCallback());
        } else if (viewType == WeatherItemType.TYPE_LOADING.ordinal()) {
            LayoutInflater inflater = ViewVisibilityUtils.getLayoutInflater(parent);
            final View itemView = inflater.inflate(R.layout.loading_item_layout, parent, false);
            result = new LoadingViewHolder(itemView);
        } else if (viewType == WeatherItemType.TYPE_ERROR.ordinal()) {
            LayoutInflater inflater = ViewVisibilityUtils.getLayoutInflater(parent);
            final View itemView = inflater.inflate(R.layout.error_item_layout, parent, false);
            result = createErrorHolder(itemView);
        } else if (viewType == WeatherItemType.TYPE_HEADER.ordinal()) {
            LayoutInflater inflater = ViewVisibilityUtils.getLayoutInflater(parent);
            final View itemView = inflater.inflate(R.layout.header_item_with_button_layout, parent, false);
            // Header rows also get the parent, so the binder can read margin dimensions from its
            // context.
            result = ItemViewHolder.Companion.create(itemView, new HeaderItemBinder(itemView, parent, this));
        } else if (viewType == WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal()) {
            LayoutInflater inflater = ViewVisibilityUtils.getLayoutInflater(parent);
            final View itemView = inflater.inflate(R.layout.link_item_layout, parent, false);
            result = createLinkHolder(itemView);
        } else {
            // A type with no branch here, or an ordinal from another enum, fails with Error.
            throw new Error("Not implemented");
        }
        return result;
    }

    public final void replaceItems(List<? extends WeatherListItem> items) {
        // Clearing first and then reusing addItems gives one full redraw that holds only the new
        // items.
        stations.clear();
        addItems(items);
    }

    public final void setProviderListener(Function1<? super HeaderListItem, Unit> p) {
        onProviderClick = p;
    }

    public final void setStationListener(Function1<? super Integer, Unit> l) {
        onStationClick = l;
    }

    public final void setItemBoundListener(Function1<? super WeatherListItem, Unit> l) {
        onItemBound = l;
    }

    public final void setLinkListener(Function1<? super Integer, Unit> l) {
        onLinkClick = l;
    }

    public final void setRetryListener(Function0<Unit> a) {
        onRetryClick = a;
    }

    /**
     * Redraws one item found by reference; an item not in the list is ignored silently.
     */
    public final void refreshItem(WeatherListItem item) {
        int index = -1;
        int i = 0;
        for (WeatherListItem listItem : stations) {
            if (listItem == item) {
                index = i;
                break;
            }
            i++;
        }
        if (index == -1) {
            return;
        }

        notifyItemChanged(index);
    }

}
