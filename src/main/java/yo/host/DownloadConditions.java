/*
 * Reports whether downloads may run now, and signals listeners when that answer may have changed.
 * Downloads are allowed only while the app is in the background. subscribe hooks the app state
 * monitor so that each state change dispatches downloadConditionChangeSignal.
 */
package yo.host;

import lib.android.event.EventDispatcher;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.host.remoteconfig.RemoteConfigController;

public class DownloadConditions {
    private LibEventListener completionListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            downloadConditionChangeSignal.dispatch(null);
        }
    };

    private LibEventListener<LibEvent> noopListener = e -> {
    };
    public EventDispatcher downloadConditionChangeSignal = new EventDispatcher<>();

    /**
     * Example: in the background with the service running and the flag off, this gives false. In
     * the background with the flag on, or with no service running, it gives true. In the
     * foreground it always gives false.
     */
    public boolean canDownloadNow() {
        RemoteConfigController preferences = Host.getInstance().getRemoteConfig();
        boolean backgroundState = isBackgroundState();
        if (backgroundState && Host.getInstance().isServiceRunning() && !preferences.getFlag("schedule_downloads_when_foreground_service_2")) {
            backgroundState = false;
        }
        return backgroundState;
    }

    public boolean isBackgroundState() {
        return Host.getInstance().getAppStateMonitor().state == AppState.BACKGROUND;
    }

    public void subscribe() {
        Host.getInstance().getAppStateMonitor().onChange.add(completionListener);
        Host.getInstance().busyChangeSignal.add(noopListener);
    }
}
