/*
 * Holder for the loading row; it keeps the inflated view, and binding changes nothing, whatever
 * item is passed.
 */
package yo.host.ui.weather;

import android.view.View;

import yo.host.ui.weather.settings.WeatherListItem;

public final class LoadingViewHolder extends ItemViewHolder {
    final View loadingView;

    LoadingViewHolder(View loadingView) {
        super(loadingView);
        this.loadingView = loadingView;
    }

    @Override
    public void bind(int position, WeatherListItem item) {
        // the loading row shows no item data
    }
}
