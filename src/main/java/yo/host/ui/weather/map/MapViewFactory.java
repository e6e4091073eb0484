package yo.host.ui.weather.map;

import androidx.fragment.app.FragmentActivity;

import rs.lib.mp.map.MapView;

/**
 * Creates the map the stations map screen shows, for the activity that hosts it.
 */
public interface MapViewFactory {
    MapView create(FragmentActivity activity);
}
