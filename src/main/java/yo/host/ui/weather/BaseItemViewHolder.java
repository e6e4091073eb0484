/*
 * Binds a title and an optional summary line into a recycled row view, looking both text views up
 * by id on each call; bind accepts only WeatherListItem2 items and hands them to bindItem, which
 * subclasses may call or override.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.TextView;

import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.host.ui.weather.settings.WeatherListItem;
import yo.host.ui.weather.settings.WeatherListItem2;

import yo.app.R;

public class BaseItemViewHolder extends ItemViewHolder {
    public BaseItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(int position, WeatherListItem item) {
        // Any other item type fails fast with IllegalStateException rather than binding a row of
        // the wrong shape.
        if (!(item instanceof WeatherListItem2)) {
            throw new IllegalStateException("Check failed.");
        }
        bindItem(position, (WeatherListItem2)item);
    }

    public void bindItem(int position, WeatherListItem2 item) {
        getTitleView().setText(item.getNameText());
        CharSequence summary = item.getSummary();
        // Null and empty summaries both hide the summary view.
        boolean visible = summary != null && summary.length() > 0;
        TextView summaryView = getSummaryView();
        ViewVisibilityUtils.setVisible(summaryView, visible);
        CharSequence summary1 = item.getSummary();
        // The text is still reset to empty, so a recycled row never keeps the previous item's
        // summary.
        if (summary1 == null) {
            summary1 = "";
        }
        summaryView.setText(summary1);
    }

    protected final TextView getSummaryView() {
        View findViewById = itemView.findViewById(R.id.summary);
        return (TextView) findViewById;
    }

    protected final TextView getTitleView() {
        View findViewById = itemView.findViewById(R.id.title);
        return (TextView) findViewById;
    }
}
