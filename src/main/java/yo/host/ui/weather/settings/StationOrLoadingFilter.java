/*
 * Predicate for removeAll matching station and loading rows. When stations arrive,
 * handleStationLoadingStatus applies it so headers stay in place before the fresh station rows are
 * appended.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StationOrLoadingFilter extends Lambda<Boolean> implements Function1<WeatherListItem, Boolean> {
    public static final StationOrLoadingFilter INSTANCE = new StationOrLoadingFilter();

    StationOrLoadingFilter() {
        super(1);
    }

    public final Boolean invoke(WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getType() == WeatherItemType.TYPE_STATION || it.getType() == WeatherItemType.TYPE_LOADING;
    }
}
