/*
 * Predicate for removeAll matching the whole station section: add-station, error and station rows
 * plus the "s"-tagged header. handleStationLoadingStatus uses it to swap that section for one
 * loading row.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProgressListFilter extends Lambda<Boolean> implements Function1<WeatherListItem, Boolean> {
    public static final ProgressListFilter INSTANCE = new ProgressListFilter();

    ProgressListFilter() {
        super(1);
    }

    public final Boolean invoke(WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getType() == WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION || it.getType() == WeatherItemType.TYPE_ERROR || it.getType() == WeatherItemType.TYPE_STATION || Intrinsics.areEqual(it.getTag(), "s");
    }
}
