package rs.lib.mp.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rs.lib.mp.sound.SoundManager;

/**
 * Dispatch rules of the library's signal: a once-listener is taken off before it runs, and a
 * listener removed by an earlier one during a dispatch is not called; the sound manager's volume
 * signal reaches its sounds on every change.
 */
public class EventFlowTest {
    @Test
    public void onceListenerIsRemovedBeforeItRuns() {
        EventFlow<String> flow = new EventFlow<>();
        List<String> calls = new ArrayList<>();
        LibEventListener<String> once = new LibEventListener<String>() {
            @Override
            public void onEvent(String value) {
                calls.add(value);
                // Dispatching again from inside the call must not reach this listener a second time.
                flow.dispatch("again");
            }
        };
        flow.once(once);

        flow.dispatch("first");
        flow.dispatch("second");

        assertEquals(List.of("first"), calls);
        assertFalse(flow.hasListeners());
    }

    @Test
    public void listenerRemovedDuringDispatchIsNotCalled() {
        EventFlow<String> flow = new EventFlow<>();
        List<String> calls = new ArrayList<>();
        LibEventListener<String> second = value -> calls.add("second");
        LibEventListener<String> first = value -> {
            calls.add("first");
            flow.remove(second);
        };
        flow.add(first);
        flow.add(second);

        flow.dispatch("x");

        assertEquals(List.of("first"), calls);
    }

    @Test
    public void volumeSignalKeepsItsListeners() {
        SoundManager sounds = new SoundManager("sound");
        List<Object> calls = new ArrayList<>();
        sounds.changeSignal.add(calls::add);

        sounds.setVolume(0.5f);
        sounds.setVolume(0.2f);

        assertEquals(2, calls.size());
    }
}
