/*
 * Abstract RecyclerView holder whose bind takes a position and a WeatherListItem. The companion's
 * create returns a SimpleViewHolder that forwards every bind to a supplied three-argument
 * function, together with the holder's view, so a row can be bound without writing a subclass.
 */
package yo.host.ui.weather;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.host.ui.weather.settings.WeatherListItem;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    public static final Companion Companion = new Companion(null);

    public abstract void bind(int i, WeatherListItem weatherListItem);

    public ItemViewHolder(View view) {
        super(view);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * onBind runs on every bind call, not once per holder, so it must set every view field
         * each time.
         */
        public final ItemViewHolder create(View view, Function3<? super Integer, ? super WeatherListItem, ? super View, Unit> onBind) {
            return new SimpleViewHolder(onBind, view);
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class SimpleViewHolder extends ItemViewHolder {
        final Function3<Integer, WeatherListItem, View, Unit> onBind;
        final View itemView;

        SimpleViewHolder(Function3<? super Integer, ? super WeatherListItem, ? super View, Unit> onBind, View view) {
            super(view);
            this.onBind = (Function3<Integer, WeatherListItem, View, Unit>) onBind;
            this.itemView = view;
        }

        /**
         * Boxes the position into an Integer to fit the function's first parameter, and passes the
         * same view given at construction.
         */
        @Override
        public void bind(int i, WeatherListItem weatherListItem) {
            onBind.invoke(Integer.valueOf(i), weatherListItem, itemView);
        }
    }
}
