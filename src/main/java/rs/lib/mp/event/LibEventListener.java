package rs.lib.mp.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Listener of signals and dispatchers; receives each dispatched value. It is also a function, so
 * it can be passed wherever a (T) -> Unit listener is taken.
 */
public interface LibEventListener<T> extends Function1<T, Unit> {
    void onEvent(T value);

    @Override
    default Unit invoke(T value) {
        onEvent(value);
        return Unit.INSTANCE;
    }
}
