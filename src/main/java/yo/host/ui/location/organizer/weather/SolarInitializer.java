package yo.host.ui.location.organizer.weather;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.solar.SolarCalculator;

/**
 * Factory for the lazy SolarCalculator in WeatherLoadController. Each invoke returns a new SolarCalculator.
 */
final class SolarInitializer
extends Lambda<SolarCalculator>
implements Function0<SolarCalculator> {
    public static final SolarInitializer INSTANCE = new SolarInitializer();

    SolarInitializer() {
        super(0);
    }

    @Override
    public final SolarCalculator invoke() {
        return new SolarCalculator();
    }
}
