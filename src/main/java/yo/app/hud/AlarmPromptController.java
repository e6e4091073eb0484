package yo.app.hud;

import app.ui.button.ButtonWidget;
import lib.android.AndroidApp;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.event.AlarmEvent;

/**
 * The "Stop" button shown on the landscape screen while an alarm rings; a click dismisses the
 * alarm. The screen relayouts whenever an alarm starts or stops.
 */
public class AlarmPromptController {
    private final LandscapeScreen screen;
    private ButtonWidget stopButton;
    private final LibEventListener<AlarmEvent> alarmListener = e -> onAlarmStateChange();
    private final LibEventListener<LibEvent> clickListener = e -> onStopClick();

    public AlarmPromptController(LandscapeScreen screen) {
        this.screen = screen;
        AlarmService.onAlarmStarted.add(alarmListener);
        AlarmService.onAlarmStopped.add(alarmListener);
    }

    /**
     * The button, created on first request; visible only while an alarm rings.
     */
    public ButtonWidget requestStopButton() {
        if (stopButton == null) {
            stopButton = new ButtonWidget();
            stopButton.name = "alarm-stop-button";
            stopButton.setText(ErrorStrings.get("Stop"));
            stopButton.clickSignal.add(clickListener);
        }
        stopButton.setVisible(AlarmService.isRinging());
        return stopButton;
    }

    /**
     * A change after the screen was disposed drops the listeners instead.
     */
    private void onAlarmStateChange() {
        if (screen.isDisposed()) {
            dispose();
            return;
        }
        screen.getThreadController().post(() -> {
            if (!screen.isDisposed()) {
                screen.invalidate();
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    private void onStopClick() {
        AndroidApp.getInstance().mainThreadController.post(() -> {
            AlarmService.dismiss(AndroidApp.getInstance().getContext());
            return kotlin.Unit.INSTANCE;
        });
    }

    public void dispose() {
        AlarmService.onAlarmStarted.remove(alarmListener);
        AlarmService.onAlarmStopped.remove(alarmListener);
        if (stopButton != null) {
            stopButton.clickSignal.remove(clickListener);
            stopButton.dispose();
            stopButton = null;
        }
    }
}
