/*
 * Decides whether one room's light is on from the house luminance, a sleep window given in hours,
 * a random "visited" flag, a selection override and a debug flag. update() recomputes darkness and
 * sleep, derives the on state, dispatches onSwitch when it changes, and then starts or stops the
 * visited timer. That timer lives in the house ticker's timer queue; each firing flips the visited
 * flag, draws a new delay and calls update() again. Until setVisitedStyle is called the chance is
 * NaN, so no timer ever runs.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;

import rs.lib.mp.time.TimeRange;
import rs.lib.mp.time.TimerEvent;
import rs.lib.mp.event.LibEvent;

/**
 * room light controller
 */
public class RoomLight {
	/**
	 * Luminance at or below which a selection made through setSelected replaces the computed on
	 * state.
	 */
	public static final float MAX_DARK_LUMINANCE = 0.7f;
	public EventDispatcher<LibEvent> onSwitch = new EventDispatcher<LibEvent>();
	public boolean on = false;
	public boolean debugOn = false;
	/**
	 * parent room
	 */
	private Room myRoom;

	public RoomLight(Room room) {
		myRoom = room;
	}

	/**
	 * hour when the light goes off at night, may be NaN
	 */
	public float timeSleep;

	/**
	 * hour when the light goes on in the morning, may be NaN
	 */
	public float timeWake;

	/**
	 * current model time, hours
	 */
	public float time;

	private boolean myDark;
	private boolean mySleep;
	/**
	 * when set, the room never goes to sleep
	 */
	public boolean noSleep = false;

	private boolean myVisited = true;
	/**
	 * NaN until setVisitedStyle; since NaN < 1 is false, isVisitedSwitching stays false before
	 * that call.
	 */
	private float myVisitedChance = Float.NaN;
	private long myVisitedMaxPeriodMs = -1L; // millis
	private long myVisitedSwitchMs = -1L; // millis
	private TimerEvent myVisitedSwitchEvent = null;

	private boolean mySelected = false;
	private boolean myIsSelectionSet = false;
	public float luminanceDark = .5f;

	/**
	 * visited switching runs only while the room is dark, awake and the visit chance is below 1
	 */
	private boolean isVisitedSwitching () {
		return myDark && !mySleep && myVisitedChance < 1;
	}

	/**
	 * picks a random delay until the next visited state switch
	 */
	private void randomiseNextVisitedSwitch() {
		// While visited the delay scales with the chance, otherwise with its complement: chance
		// 0.8 and a 10000 ms max give visited spells up to 8000 ms and unvisited ones up to 2000
		// ms.
		float probability = myVisited ? myVisitedChance : (1 - myVisitedChance);
		myVisitedSwitchMs = (long)(probability * myVisitedMaxPeriodMs * Math.random());
	}
	private void scheduleNextVisitedSwitch() {
		// Only one pending timer at a time; a call while one is queued does nothing.
		if (myVisitedSwitchEvent != null) return;

		myVisitedSwitchEvent = myRoom.getHouse().getTicker().getTimerQueue().add(new TimerEvent(myVisitedSwitchMs) {
			@Override
			public void run(boolean b) {
				// Clearing the field first lets updateVisitedTimer schedule again from update();
				// when b is true the flag still flips but no new delay or update follows.
				myVisitedSwitchEvent = null;
				myVisited = !myVisited;
				if (b) return; // ignore
				if (myRoom.isDisposed()) return;
				randomiseNextVisitedSwitch();
				update();
			}
		});
	}

	private void updateVisitedTimer() {
		boolean isScheduled = isVisitedSwitching();
		// Nothing to do when whether a timer is pending already matches whether switching should
		// run.
		if ((myVisitedSwitchEvent != null) == isScheduled) return;

		if (isScheduled) scheduleNextVisitedSwitch();
		else myRoom.getHouse().getTicker().getTimerQueue().remove(myVisitedSwitchEvent);
	}
	
	
	
	public boolean isDark() {
		return myDark;
	}

	public void setSelected(boolean value) {
		myIsSelectionSet = true;
		mySelected = value;
		update();
	}

	public void setVisitedStyle(float chance, long maxTimeout) {
		if (chance < 0 || chance > 1) Logger.error("chance is out of bounds, value=" + chance);
		
		myVisitedChance = chance;
		myVisitedMaxPeriodMs = maxTimeout;
		// The starting visited state is drawn with the given chance.
		myVisited = Math.random() < myVisitedChance;
		randomiseNextVisitedSwitch();
		updateVisitedTimer();
	}

	public void update() {
		if (time < 0 || time > 24 || Float.isNaN(time)) Logger.error("RoomLight.update(), time is out of range, value=" + time);
		if (timeSleep < 0 || timeSleep > 24) Logger.error("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
		if (timeWake < 0 || timeWake > 24) Logger.error("RoomLight.update(), timeWake is out of range, value=" + timeWake);
		
		float luminance = myRoom.getHouse().getLuminance();
		myDark = luminance < this.luminanceDark;

		// Asleep when either bound is NaN, or, unless noSleep is set, when TimeRange.contains
		// places time in the range from timeSleep to timeWake.
		mySleep = (Float.isNaN(timeWake) || Float.isNaN(timeSleep) || !noSleep && TimeRange.contains(time, timeSleep, timeWake));
		// debugOn turns the light on whatever the darkness, sleep and visited state.
		boolean on = myDark && !mySleep && myVisited || debugOn;

		// When the override applies, onSwitch is dispatched even if on does not change, and may be
		// dispatched a second time just below.
		if (myIsSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
			on = mySelected;
			onSwitch.dispatch(null);
		}

		if (this.on != on) {
			this.on = on;
			onSwitch.dispatch(null);
		}

		// Runs after darkness and sleep are recomputed, so the timer follows the new state.
		updateVisitedTimer();
	}

}
