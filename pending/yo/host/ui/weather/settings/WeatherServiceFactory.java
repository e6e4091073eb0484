package yo.host.ui.weather.settings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.solar.Solar;

/**
 * Supplier for the lazy Solar instance; each invoke returns a new Solar, so sharing depends on the
 * Lazy holding it.
 */
final class WeatherServiceFactory extends Lambda<Solar> implements Function0<Solar> {
    public static final WeatherServiceFactory INSTANCE = new WeatherServiceFactory();

    WeatherServiceFactory() {
        super(0);
    }

    @Override
    public final Solar invoke() {
        return new Solar();
    }
}
