package yo.activity;

import android.content.Intent;

import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEventListener;

import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmSetup;
import yo.alarm.lib.event.AlarmEvent;

/**
 * The ringing alarm on the main screen. While an alarm rings the window stays in alarm mode (over
 * the lock screen) and Back stops the alarm instead of leaving; when the alarm stops, alarm mode
 * ends.
 */
public final class AlarmHandler {
	private final MainFragment fragment;
	private AlarmEvent ringingAlarm;
	private final LibEventListener<AlarmEvent> alarmStoppedListener = event -> onAlarmStopped(event);

	public AlarmHandler(MainFragment fragment) {
		this.fragment = fragment;
		AlarmService.onAlarmStopped.add(alarmStoppedListener);
	}

	public void onAlarm(AlarmEvent event) {
		Logger.infoFormat("AlarmHandler", "onAlarm id=%d", event.id);
		ringingAlarm = event;
		MainActivity activity = fragment.getMainActivity();
		if (!activity.isAlarmMode()) {
			activity.enterAlarmMode();
		}
	}

	/**
	 * The main activity opened from a ringing alarm's notification or by the alarm monitor. An
	 * alarm that is no longer ringing (or not yet: the system's next-alarm tap) leaves alarm mode.
	 */
	public void handleAlarmIntent(Intent intent) {
		long id = intent.getLongExtra(AlarmSetup.EXTRA_ALARM_ID, -1L);
		if (!AlarmService.isRinging()) {
			Logger.infoFormat("AlarmHandler", "handleAlarmIntent: alarm %d is not ringing", id);
			onAlarmStopped(null);
			return;
		}
		onAlarm(new AlarmEvent(id, null));
	}

	/**
	 * Back stops the ringing alarm; true means Back was used here.
	 */
	public boolean handleBack() {
		if (ringingAlarm == null) {
			return false;
		}
		AlarmService.dismiss(fragment.getActivity());
		return true;
	}

	public void onPause() {
	}

	public void onStop() {
	}

	private void onAlarmStopped(AlarmEvent event) {
		ringingAlarm = null;
		MainActivity activity = fragment.getMainActivity();
		if (activity != null && activity.isAlarmMode()) {
			activity.exitAlarmMode();
		}
	}

	public void dispose() {
		AlarmService.onAlarmStopped.remove(alarmStoppedListener);
		ringingAlarm = null;
	}
}
