package yo.host;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The rest of the host start, posted to the main thread at the end of the model load: background
 * work (ongoing service, weather download schedule) is brought in line with the settings.
 */
public final class StartupTask implements Function0<Unit> {
    private final Host host;

    public StartupTask(Host host) {
        this.host = host;
    }

    @Override
    public Unit invoke() {
        host.syncWorkStateAsync();
        return Unit.INSTANCE;
    }
}
