package app.core.landscape.render.layer.weather;

import kotlin.jvm.internal.Intrinsics;

import app.weather.Weather;

/**
 * The weather as the landscape's sound and water layers read it; {@link #wind} is the wind speed
 * of the weather, m/s, read live.
 */
public final class RenderLayer {
    private final Weather weather;
    public final Wind wind = new Wind();

    public RenderLayer(Weather weather) {
        Intrinsics.checkNotNullParameter(weather, "weather");
        this.weather = weather;
    }

    public final class Wind {
        /**
         * Whether the weather gives a wind speed.
         */
        public final boolean hasValue() {
            return weather.wind.speed.isProvided();
        }

        public final float getValue() {
            return weather.wind.speed.getValue();
        }
    }
}
