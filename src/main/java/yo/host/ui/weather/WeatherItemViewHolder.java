/*
 * Binds one station row of a weather settings list. A shared formatter builds the row text from
 * the item's summary, status and distance, and the item's label decides which of the progress,
 * temperature and weather icon views appear. The row and its radio button pass the adapter
 * position to one click listener, and the radio's checked state comes only from the item on each
 * bind, because its touch listener consumes every touch. Items whose isAeris is true show a lock
 * unless unlimited access is on, and the leading icon comes from the item's sort order.
 */
package yo.host.ui.weather;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import lib.android.ui.view.util.ViewVisibilityUtils;

import rs.lib.mp.units.UnitManager;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.ui.weather.settings.ItemLabel;
import yo.host.ui.weather.settings.StationItem;
import yo.host.ui.weather.settings.WeatherListItem2;

public final class WeatherItemViewHolder extends BaseItemViewHolder {
    /**
     * Single formatter shared by all holders; it keeps no state of its own.
     */
    public static final WeatherItemViewHolder.DescriptionFormatter formatter = new WeatherItemViewHolder.DescriptionFormatter();
    /**
     * Receives this row's adapter position on a row click, or on a radio touch whose action equals
     * 1.
     */
    private Function1<? super Integer, Unit> clickListener;
    /**
     * Reused across binds and cleared before each format, so binding allocates no new builder.
     */
    private final SpannableStringBuilder description = new SpannableStringBuilder();

    public WeatherItemViewHolder(View item) {
        super(item);
    }

    public final void setClickListener(Function1<? super Integer, Unit> clickListener) {
        this.clickListener = clickListener;
    }

    public final Function1<Integer, Unit> getClickListener() {
        return (Function1<Integer, Unit>) this.clickListener;
    }

    /**
     * Returns true for every event, so the radio never handles touches itself; only an event whose
     * action is 1 calls the listener with the current adapter position.
     */
    private static final boolean onRadioTouch(WeatherItemViewHolder holder, View view, MotionEvent event) {
        if (event.getAction() == 1) {
            Function1<Integer, Unit> listener = holder.getClickListener();
            if (listener != null) {
                listener.invoke(holder.getBindingAdapterPosition());
            }
        }
        return true;
    }

    private static final void onItemClick(WeatherItemViewHolder holder, View view) {
        Function1<Integer, Unit> listener = holder.getClickListener();
        if (listener != null) {
            listener.invoke(holder.getBindingAdapterPosition());
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void bindItem(int position, WeatherListItem2 item) {
        super.bindItem(position, item);
        // Only StationItem is supported; any other item type fails this check and throws.
        if (!(item instanceof StationItem)) {
            throw new IllegalStateException("Check failed.");
        } else {
            this.bindDescription((StationItem) item);
            // The summary view is hidden when formatting produced nothing, e.g. no summary, no
            // status text and a NaN distance.
            boolean visible = this.description.length() > 0;
            ViewVisibilityUtils.setVisible(getSummaryView(), visible);
            if (visible) {
                getSummaryView().setText(this.description);
            }

            ItemLabel label = item.getLabel();
            // A label counts only with non-blank text: a label whose text is just spaces hides the
            // temperature and weather icon.
            boolean hasLabel;
            if (label == null) {
                hasLabel = false;
            } else {
                String text = label.text;
                hasLabel = !(text == null || StringsKt.isBlank(text));
            }

            // Progress shows only while the label is null, so a label with blank text hides all
            // three views.
            ViewVisibilityUtils.setVisible(this.getProgressView(), item.getLabel() == null);
            ViewVisibilityUtils.setVisible(this.getTemperatureView(), hasLabel);
            ViewVisibilityUtils.setVisible(this.getWeatherIconView(), hasLabel);
            label = item.getLabel();
            if (label != null) {
                this.getTemperatureView().setText(label.text);
                this.getWeatherIconView().setImageResource(label.iconResId);
            }

            this.getRadioButton().setChecked(item.isSelected());
            // Listeners are set on each bind and read the adapter position at event time, so a
            // recycled row reports its current position.
            this.getRadioButton().setOnTouchListener((view, event) -> onRadioTouch(this, view, event));
            this.itemView.setOnClickListener(view -> onItemClick(this, view));
            UnlimitedAccessManager accessManager = Host.getInstance().getModel().getUnlimitedAccessManager();
            StationItem stationItem = (StationItem) item;
            // Locked only when isAeris is true and unlimited access is off.
            boolean locked = stationItem.isAeris() && !accessManager.getUnlimited();
            ViewVisibilityUtils.setVisible(this.getLockedView(), locked);
            Drawable drawable;
            // A sort order of 0 clears the icon; any other value is turned into a drawable through
            // ViewVisibilityUtils.getDrawable.
            if (stationItem.getSortOrder() == 0) {
                drawable = null;
            } else {
                drawable = ViewVisibilityUtils.getDrawable(this.itemView, stationItem.getSortOrder());
            }

            this.getIconView().setImageDrawable(drawable);
        }
    }

    /**
     * Rebuilds the reused description in place; format clears it as well.
     */
    private final void bindDescription(StationItem item) {
        this.description.clear();
        formatter.format(this.description, item);
    }

    private final View getLockedView() {
        return this.itemView.findViewById(R.id.locked);
    }

    private final RadioButton getRadioButton() {
        View view = this.itemView.findViewById(R.id.radio);
        return (RadioButton) view;
    }

    private final TextView getTemperatureView() {
        View view = this.itemView.findViewById(R.id.temperature);
        return (TextView) view;
    }

    private final View getProgressView() {
        return this.itemView.findViewById(R.id.progress);
    }

    private final ImageView getWeatherIconView() {
        View view = this.itemView.findViewById(R.id.weather_icon);
        return (ImageView) view;
    }

    private final ImageView getIconView() {
        View view = this.itemView.findViewById(R.id.icon);
        return (ImageView) view;
    }

    public static final class DescriptionFormatter {

        private DescriptionFormatter() {
        }

        /**
         * Joins summary, status text and distance, adding a space before the status and " - "
         * before the distance only when text comes before them; e.g. summary "Fog", status "Now"
         * and distance 2.5 give "Fog Now - " followed by UnitManager's text for 2500.
         */
        public final CharSequence format(SpannableStringBuilder stringBuilder, StationItem item) {
            stringBuilder.clear();
            CharSequence charSequence = item.getSummary();
            if (charSequence != null) {
                stringBuilder.append(charSequence);
            }

            String statusText = item.getStatusText();
            if (statusText != null) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }

                stringBuilder.append(statusText);
                if (item.isCurrent()) {
                    // The span covers exactly the status text just appended, and only for the
                    // current item.
                    stringBuilder.setSpan(new StyleSpan(1), stringBuilder.length() - statusText.length(),
                            stringBuilder.length(), 33);
                }
            }

            // A NaN distance is left out; any other value is multiplied by 1000 before UnitManager
            // formats it.
            if (!Float.isNaN(item.getDistance())) {
                String distance = UnitManager.format("distance", item.getDistance() * 1000, true);
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" - ");
                }

                stringBuilder.append(distance);
            }

            return stringBuilder;
        }
    }
}
