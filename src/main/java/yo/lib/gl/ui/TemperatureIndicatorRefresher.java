/*
 * Adapts a TemperatureIndicator to a Kotlin no-argument function: each invoke refreshes the
 * indicator and returns null.
 */
package yo.lib.gl.ui;

import kotlin.jvm.functions.Function0;

public final class TemperatureIndicatorRefresher implements Function0 {
    public final TemperatureIndicator indicator;

    public TemperatureIndicatorRefresher(TemperatureIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final Object invoke() {
        this.indicator.refresh();
        return null;
    }
}
