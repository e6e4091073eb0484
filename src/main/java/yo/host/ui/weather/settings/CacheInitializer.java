/*
 * Zero-argument factory that returns a new SolarCalculator each time it is invoked. Passed to
 * LazyKt.lazy, it runs once for each lazy holder.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.solar.SolarCalculator;

final class CacheInitializer extends Lambda<SolarCalculator> implements Function0<SolarCalculator> {
    /**
     * Single shared instance, since the factory holds no state.
     */
    public static final CacheInitializer INSTANCE = new CacheInitializer();

    CacheInitializer() {
        super(0);
    }

    @Override
    public final SolarCalculator invoke() {
        return new SolarCalculator();
    }
}
