/*
 * Predicate for removeAll matching loading rows and rows tagged "s", the station section header.
 * handleStationLoadingStatus applies it on ERROR before re-adding header, stations and error rows.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ErrorListFilter extends Lambda<Boolean> implements Function1<WeatherListItem, Boolean> {
    public static final ErrorListFilter INSTANCE = new ErrorListFilter();

    ErrorListFilter() {
        super(1);
    }

    public final Boolean invoke(WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getType() == WeatherItemType.TYPE_LOADING || Intrinsics.areEqual(it.getTag(), "s");
    }
}
