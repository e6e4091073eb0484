/*
 * Counts started activities in startedCount and moves the state through setState, which stores and
 * dispatches only when the value really differs; the other lifecycle callbacks are left empty.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import lib.android.event.EventDispatcher;

import rs.lib.mp.event.LibEvent;

/**
 * Watches the app's activities and keeps the app state: FOREGROUND while at least one activity is
 * started, BACKGROUND otherwise. onChange fires on each switch between the two.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public AppState state = AppState.BACKGROUND;
    public final EventDispatcher<LibEvent> onChange = new EventDispatcher<>();
    private int startedCount;

    private void setState(AppState value) {
        if (state == value) {
            return;
        }
        state = value;
        onChange.dispatch(new LibEvent(LibEvent.CHANGE));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Runs on every start, but setState ignores it unless the app was in BACKGROUND, so a
        // second activity starting fires no event.
        setState(AppState.FOREGROUND);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // Only the last stop switches: with A and B started the count is 2, stopping A leaves 1
        // and the app stays FOREGROUND, and stopping B reaches 0.
        if (startedCount == 0) {
            setState(AppState.BACKGROUND);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
