/*
 * Predicate for removeAll matching station rows and loading rows. handleStationLoadingStatus
 * applies it when the station list comes back empty, before appending the add-station row.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EmptyListStationFilter extends Lambda<Boolean> implements Function1<WeatherListItem, Boolean> {
    public static final EmptyListStationFilter INSTANCE = new EmptyListStationFilter();

    EmptyListStationFilter() {
        super(1);
    }

    public final Boolean invoke(WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getType() == WeatherItemType.TYPE_STATION || it.getType() == WeatherItemType.TYPE_LOADING;
    }
}
