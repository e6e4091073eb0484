package yo.host.ui.weather.settings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.solar.SolarCalculator;

/**
 * Supplier for the lazy SolarCalculator instance; each invoke returns a new SolarCalculator, so sharing depends on the
 * Lazy holding it.
 */
final class WeatherServiceFactory extends Lambda<SolarCalculator> implements Function0<SolarCalculator> {
    public static final WeatherServiceFactory INSTANCE = new WeatherServiceFactory();

    WeatherServiceFactory() {
        super(0);
    }

    @Override
    public final SolarCalculator invoke() {
        return new SolarCalculator();
    }
}
