package yo.host.ui.landscape.organizer;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Flags;

/**
 * Delivers each newly set value at most once to every observer;
 * a value set before an observer registered is not delivered to it.
 */
public final class CommenterLiveData<T> extends MutableLiveData<T> {
    public static final Companion Companion = new Companion(null);
    private final Map<String, Boolean> pendingObservers = new HashMap();

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (hasObservers() && Flags.debug) {
            throw new Error("Only one observer is allowed");
        }
        // Entries are keyed by observer.toString(). A new entry starts false, so a value already
        // held is not passed to the new observer; only the next setValue marks it.
        this.pendingObservers.put(observer.toString(), Boolean.FALSE);
        super.observe(owner, value -> dispatchIfPending(observer, this, value));
    }

    private static final void dispatchIfPending(
            Observer observer,
            CommenterLiveData liveData,
            Object value
    ){
        String key = observer.toString();
        Boolean bool = (Boolean) liveData.pendingObservers.get(key);
        // A missing entry counts as false. The flag is reset before the observer runs, so the same
        // value reaching the wrapper again is dropped.
        if (bool == null ? false : bool.booleanValue()) {
            liveData.pendingObservers.put(key, Boolean.FALSE);
            observer.onChanged(value);
        }
    }

    @Override
    public void setValue(T t) {
        // Every entry is marked before super.setValue, so each wrapper passes this value on once.
        for (String next : pendingObservers.keySet()) {
            pendingObservers.put(next, Boolean.TRUE);
        }
        super.setValue(t);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
