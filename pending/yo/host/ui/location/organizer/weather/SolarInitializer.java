package yo.host.ui.location.organizer.weather;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.solar.Solar;

/**
 * Factory for the lazy Solar in WeatherLoadController. Each invoke returns a new Solar.
 */
final class SolarInitializer
extends Lambda<Solar>
implements Function0<Solar> {
    public static final SolarInitializer INSTANCE = new SolarInitializer();

    SolarInitializer() {
        super(0);
    }

    @Override
    public final Solar invoke() {
        return new Solar();
    }
}
