/*
 * Binds one provider row. While the item's label is null the row shows a progress view; once the
 * label is set it shows the temperature text and weather icon instead. The radio button reflects
 * whether the item is selected. Clicks on the radio button and on the row root both pass the
 * holder's current layout position to onItemClickListener. Only a radio click at an invalid
 * position is sent to CrashReporter.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import lib.android.ui.view.util.ViewVisibilityUtils;
import rs.lib.mp.CrashReporter;

import yo.app.R;
import yo.host.ui.weather.settings.ItemLabel;
import yo.host.ui.weather.settings.WeatherListItem2;

public final class ProviderItemViewHolder extends BaseItemViewHolder {
    /**
     * Set from outside and nullable; clicks do nothing until it is assigned.
     */
    private Function1<? super Integer, Unit> onItemClickListener;

    public ProviderItemViewHolder(View view) {
        super(view);
    }

	private static final void onItemClick(ProviderItemViewHolder providerItemViewHolder, WeatherListItem2 item, View view) {
		// -1 is RecyclerView's NO_POSITION, which means the holder is not currently laid out, so
		// there is no valid row to report.
		if (providerItemViewHolder.getLayoutPosition() == -1) {
			CrashReporter.Companion crashReporter = CrashReporter.Companion;
			// The item's text is attached as a crash key before the report so the report
			// identifies which row was clicked.
			crashReporter.setStringKey("providerListItem", item.toString());
			crashReporter.report(new RuntimeException("Invalid position index"));
		} else {
			Function1<Integer, Unit> onItemClickListener = providerItemViewHolder.getOnItemClickListener();
			if (onItemClickListener != null) {
                onItemClickListener.invoke(Integer.valueOf(providerItemViewHolder.getLayoutPosition()));
			}
		}
	}

	/**
	 * Unlike the radio button, a root click ignores a position of -1 without reporting it.
	 */
	private static final void onRootClick(ProviderItemViewHolder providerItemViewHolder, View view) {
		Function1<Integer, Unit> onItemClickListener = providerItemViewHolder.getOnItemClickListener();
		if (onItemClickListener != null && providerItemViewHolder.getLayoutPosition() != -1) {
            onItemClickListener.invoke(Integer.valueOf(providerItemViewHolder.getLayoutPosition()));
		}
	}

	private final View findProgressView() {
		View findViewById = this.itemView.findViewById(R.id.progress);
		return findViewById;
	}

	private final RadioButton findRadioButton() {
		View findViewById = this.itemView.findViewById(R.id.radio);
		return (RadioButton) findViewById;
	}

	private final TextView findTemperatureView() {
		View findViewById = this.itemView.findViewById(R.id.temperature);
		return (TextView) findViewById;
	}

	private final ImageView findIconView() {
		View findViewById = this.itemView.findViewById(R.id.weather_icon);
		return (ImageView) findViewById;
	}

	@Override
	public void bindItem(int i, WeatherListItem2 item) {
        super.bindItem(i, item);
		ItemLabel label = item.getLabel();
		boolean hasLabel = label != null;

		// A null label means the data is still loading: the progress view is shown and the
		// temperature and icon views are hidden.
		ViewVisibilityUtils.setVisible(findProgressView(), !hasLabel);
		ViewVisibilityUtils.setVisible(findTemperatureView(), hasLabel);
		ViewVisibilityUtils.setVisible(findIconView(), hasLabel);

		if(label != null) {
			boolean visible = true;
			// Null or blank text hides only the temperature view, while the icon stays visible.
			// Example: text "  " hides the temperature but still sets the icon.
			if (label.text == null || StringsKt.isBlank(label.text)) {
				visible = false;
			}

			TextView temperatureView = findTemperatureView();
			ViewVisibilityUtils.setVisible(temperatureView, visible);
			String text = label.text;
			// Null text is replaced with an empty string before setText.
			if (text == null) {
				text = "";
			}

			temperatureView.setText(text);
			findIconView().setImageResource(label.iconResId);
		}

        // Listeners are reassigned on each bind so they capture the current item. The position
        // itself is read at click time, not at bind time.
        findRadioButton().setOnClickListener(classicView -> onItemClick(this, item, classicView));
		findRadioButton().setChecked(item.isSelected());

        itemView.setOnClickListener(classicView -> onRootClick(this, classicView));
	}

	public final Function1<Integer, Unit> getOnItemClickListener() {
		return (Function1<Integer, Unit>) this.onItemClickListener;
	}

	public final void setOnItemClickListener(Function1<? super Integer, Unit> onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
