/*
 * Landscape part that owns a House and feeds it the day, the time and the light from the landscape
 * context. Attaching and full context changes run totalUpdate, which calls reflectDay, reflectTime
 * and updateLight in that order; partial changes run only the steps their flags name. reflectDay
 * gives each room a new darkness threshold and wake and sleep hours once per local day, tracked by
 * myLastRandomisedDay, which is reset to 0 to force a new pass. updateLight fills two reused color
 * transforms and hands them to the awning, the neon sign, the house, the snow and the subclass
 * hook. Subclasses add rooms in doAddRooms and extra lighting in doUpdateLight.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.Logger;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.solar.RiseSet;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Clock;
import rs.lib.mp.color.ColorTransformUtil;
import yo.lib.mp.model.location.moment.ChangeFlags;

/**
 * landscape part showing a simple house with rooms.
 * subclasses add their rooms in doAddRooms().
 */
public class SimpleHousePart extends LandscapePart {
	/**
	 * Sleep hours are drawn from 20 to 25; the % 24 in doRandomiseWakeSleep maps values past 24 to
	 * just after midnight, so 24.5 becomes 0.5.
	 */
	private static final FloatRange LIVING_SLEEP_RANGE = new FloatRange(20, 25);
	/**
	 * Chance per day that a living room never goes to sleep.
	 */
	protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;
	private FloatRange LIVING_WAKE_RANGE = new FloatRange(6, 10);
	protected House myHouse;
	/**
	 * Local time of the last randomisation; reflectDay skips the work while it falls on the same
	 * day as the current moment.
	 */
	private long myLastRandomisedDay;
	/**
	 * Scratch transform arrays, created once and overwritten on every updateLight.
	 */
	private float[] myTempCt;
	private float[] myTempAirCt;
	private RiseSet myCurrentHumanDark;
	
	
	public SimpleHousePart(String landscapeBinding, float distance) {
		super(landscapeBinding);
		myTempCt = ColorTransformUtil.INSTANCE.create();
		myTempAirCt = ColorTransformUtil.INSTANCE.create();
		setDistance(distance);
	}

	private void addRooms() {
		doAddRooms();

	}

	private void randomiseRoomDark (Room room) {
		// Threshold between 0.4 and 0.7: a random value of 0.5 gives 0.55, so the room counts as
		// dark once house luminance drops below 0.55.
		float value = (float)(.7f - .3 * Math.random());
		RoomLight ps = room.light;
		ps.luminanceDark = value;
	}

	private void reflectDay() {
		long day = context.getMoment().getLocalTime();

		// Same calendar day as the last pass: rooms keep their current values.
		if (Clock.compareDays(myLastRandomisedDay, day) == 0) return;
		
		myLastRandomisedDay = day;
		myCurrentHumanDark = context.momentModel.getDay().getHumanDark();
		ArrayList<Room> rooms = myHouse.getRooms();
		int count = rooms.size();

		for (int i = 0; i < count; i++) {
			Room room = rooms.get(i);

			// Type 1 gets random wake and sleep hours; type 2 takes the room's own wakeTime and
			// sleepTime; any other type is only logged and keeps its old values.
			switch (room.type) {
				case 1: { // living room
					updateLivingRoomDarkAndSleep(room);
					break;
				}
				case 2: { // shop
					updateShopRoomDarkAndSleep(room);
					break;
				}
				default: Logger.error("Unexpected room type: " + room.type);
			}
		}
	}

	
	
	private void reflectTime() {
		float localRealHour = context.timeModel.getLocalRealHour();

		myHouse.setRealHour(localRealHour);
	}

	private void totalUpdate() {
		reflectDay();
		reflectTime();
		updateLight();
	}


	private void updateLight() {
		// Both transforms are computed once here and shared by every consumer below.
		context.computeColorTransform(myTempCt, getDistance());
		context.computeAirColorTransform(myTempAirCt, getDistance(), "light");
		
		boolean isNight = context.lightModel.isNight();
		float k = context.lightModel.getCurrentBrightness();

		
		DisplayObject awning = getContainer().getChildByNameOrNull("awning");
		if(awning != null) {
			((DisplayObjectContainer)awning).setInteractive(false);
			awning.setColorTransform(myTempCt);
		}
		
		DisplayObject neon = getContainer().getChildByNameOrNull("neon");
		if (neon != null) {
			updateNeonLight(neon, myTempCt, myTempAirCt, isNight);
		}

		myHouse.updateLight(myTempCt, myTempAirCt, k);

		DisplayObject snow = myHouse.getSnowMc();
		if (snow != null) {
			// Snow gets its own air transform under the "snow" key, written straight into the
			// object's array and then applied.
			float[] ct = snow.requestColorTransform();
			context.computeAirColorTransform(ct, getDistance(), "snow");
			snow.applyColorTransform();
		}

		doUpdateLight(myTempCt, myTempAirCt, isNight);
	}

	
	private void updateLivingRoomDarkAndSleep (Room room) {
		randomiseRoomDark(room);
		doRandomiseWakeSleep(room);
	}

	private void updateShopRoomDarkAndSleep (Room room) {
		RoomLight ps = room.light;
		
		randomiseRoomDark(room);
		ps.timeWake = room.wakeTime;
		ps.timeSleep = room.sleepTime;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer container = getContainer();
		myHouse.name = container.name;
		
		myHouse.distance = getDistance();
		myHouse.attach(container);
		myHouse.setPlay(isPlay());
		// Reset so totalUpdate randomises the rooms for the current day.
		myLastRandomisedDay = 0;

		totalUpdate();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();
	}

	@Override
	protected void doDispose() {
		myHouse.dispose();
		myHouse = null;
		
	}

	@Override
	protected void doInit() {
		setDistance(getDistance());
		myHouse = new House(this);
		addRooms();
		
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.allChanged) {
			ChangeFlags moment = delta.momentModelDelta;
			// A switched temperature range forces a new randomisation even within the same day.
			if (moment != null && moment.temperatureRange != null && moment.temperatureRange.switched) {
				// forces the rooms to be randomised again
				myLastRandomisedDay = 0;
			}
			totalUpdate();
			return;
		}

		// Without a full change, only the steps whose flags are set run.
		if (delta.dayChanged) {
			reflectDay();
		}

		ChangeFlags changes = delta.momentModelDelta;
		if (changes != null && changes.moment) {
			reflectTime();
		}

		if (delta.lightChanged) {
			updateLight();
		}
	}

	@Override
	protected void doPlay(boolean value) {
		myHouse.setPlay(value);
	}

	protected void doRandomiseWakeSleep (Room room) {
		RoomLight ps = room.light;
		
		// Wake hours fall between 6 and 10, so the % 24 leaves them unchanged.
		ps.timeWake = RandomUtil.inRange(LIVING_WAKE_RANGE) % 24;
		ps.timeSleep = RandomUtil.inRange(LIVING_SLEEP_RANGE) % 24;
		ps.noSleep = Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE;
	}

	protected void updateNeonLight(DisplayObject neon, float[] dayCt, float[] nightCt, boolean isNight) {
		boolean isNightCtOnly = false;
		// A container with children must hold "day" and "night" children; only the one matching
		// isNight is shown and tinted, while a leaf or an empty container takes a copy of the
		// matching transform directly.
		if (neon instanceof DisplayObjectContainer) {
			DisplayObjectContainer box = (DisplayObjectContainer)neon;
			if (box.getChildren().size() != 0) {
				DisplayObject day = box.getChildByNameOrNull("day");
				if(day == null) Logger.error("day is null"); 
				
				day.setVisible(!isNight);
				if (day.isVisible()) day.setColorTransform(dayCt);

				DisplayObject night = box.getChildByNameOrNull("night");
				night.setVisible(isNight);
				if (night.isVisible()) night.setColorTransform(nightCt);
			}
			else {
				isNightCtOnly = true;
			}
		}
		else {
			isNightCtOnly = true;
		}

		if (isNightCtOnly) {
			float[] ct = neon.requestColorTransform();
			ColorTransformUtil.INSTANCE.copy( isNight ? nightCt : dayCt, ct);
			neon.applyColorTransform();
		}
	}

	/**
	 * override this method to add some rooms
	 */
	protected void doAddRooms() {
		
	}
	
	/**
	 * override this method to update lights in shop windows and etc.
	 */
	protected void doUpdateLight(float[] dayCt, float[] nightCt, boolean isNight) {
		
	}

	
}
