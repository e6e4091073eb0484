package yo.host.ui.landscape.organizer;

import androidx.lifecycle.m_2;
import androidx.lifecycle.t;
import androidx.lifecycle.u;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Flags;

/**
 * Delivers each newly set value at most once to every observer;
 * a value set before an observer registered is not delivered to it.
 */
public final class CommenterLiveData<T> extends t<T> {
    public static final Companion Companion = new Companion(null);
    private final Map<String, Boolean> pendingObservers = new HashMap();

    @Override
    public void j(m_2 owner, u<? super T> observer) {
        if (h() && Flags.debug) {
            throw new Error("Only one observer is allowed");
        }
        // Entries are keyed by observer.toString(). A new entry starts false, so a value already
        // held is not passed to the new observer; only the next q marks it.
        this.pendingObservers.put(observer.toString(), Boolean.FALSE);
        super.j(owner, value -> dispatchIfPending(observer, this, value));
    }

    private static final void dispatchIfPending(
            u observer,
            CommenterLiveData liveData,
            Object value
    ){
        String key = observer.toString();
        Boolean bool = (Boolean) liveData.pendingObservers.get(key);
        // A missing entry counts as false. The flag is reset before the observer runs, so the same
        // value reaching the wrapper again is dropped.
        if (bool == null ? false : bool.booleanValue()) {
            liveData.pendingObservers.put(key, Boolean.FALSE);
            observer.a(value);
        }
    }

    @Override
    public void q(T t) {
        // Every entry is marked before super.q, so each wrapper passes this value on once.
        for (String next : pendingObservers.keySet()) {
            pendingObservers.put(next, Boolean.TRUE);
        }
        super.q(t);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
