/*
 * Turns Android screen broadcasts into events on a shared EventFlow. A single BroadcastReceiver
 * handles both the screen-on and the screen-off action by dispatching a null payload on
 * screenEvent, so listeners cannot tell the two apart from the payload. The receiver is registered
 * once, in the static initializer, when the class is first loaded. AppContext must therefore hold
 * a context before INSTANCE or getScreenEvent is first touched.
 */
package rs.lib.mp.device2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.AppContext;
import rs.lib.mp.event.EventFlow;

public final class ScreenStateNotifier {
    public static final ScreenStateNotifier INSTANCE = new ScreenStateNotifier();
    private static final EventFlow<Object> screenEvent = new EventFlow(false, 1, (DefaultConstructorMarker) null);
    private static final EventFlow<Object> screenOffEvent = new EventFlow(false, 1, (DefaultConstructorMarker) null);
    private static final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intrinsics.areEqual(action, "android.intent.action.SCREEN_ON")) {
                ScreenStateNotifier.INSTANCE.getScreenEvent().dispatch(null);
            } else if (Intrinsics.areEqual(action, "android.intent.action.SCREEN_OFF")) {
                ScreenStateNotifier.INSTANCE.getScreenEvent().dispatch(null);
            }
        }
    };

    static {
        // The filter is built with the screen-on action; registering with the application context
        // keeps the receiver alive for as long as the process runs.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        AppContext.Companion.getContext().registerReceiver(screenReceiver, intentFilter);
    }

    private ScreenStateNotifier() {
    }

    public final EventFlow<Object> getScreenEvent() {
        return screenEvent;
    }
}
