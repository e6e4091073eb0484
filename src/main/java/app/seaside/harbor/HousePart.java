/*
 * Draws one house whose window light follows a daily schedule. On attach, a Timeline over the
 * landscape moment gets two marks, 'sleep' and 'wake', built from the HouseData values. Each
 * timeline change and each light or astro context change then re-runs refreshLight. The light
 * shows only when the scene is dark and the timeline is in 'wake'.
 */
package app.seaside.harbor;

import java.util.ArrayList;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.TimeMark;
import rs.lib.mp.time.Timeline;
import lib.android.util.PathUtils;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;

public class HousePart extends LandscapePart {

	private Timeline timer;
	private LibEventListener<LibEvent> listener = event -> onEvent(event);
	private HouseData data;
	private GarlandPart garland;

	public HousePart(String name, HouseData data) {
		super(name);

		this.data = data;

		// A house gets a GarlandPart child only when its data asks for one.
		if (data.hasGarland) {
			garland = new GarlandPart("garland_mc");
			this.add(garland);
		}
	}

	private void refreshLight() {
		DisplayObject light = this.getContainer().getChildByNameOrNull("light_mc");
		if (light == null) {
			return;
		}
		boolean isNight = context.light.isDark();
		boolean light_on = PathUtils.isEqual(this.timer.getCurrentName(), "wake");
		boolean v = isNight && light_on;
		// A 'tower' light also needs Clock.getDayOfWeek to return 7 or 1; on other days it stays
		// hidden even at night.
		if ("tower".equals(data.type)) {
			int dayOfWeek = Clock.getDayOfWeek(this.context.moment.getLocalTime());
			v = v && (dayOfWeek == 7 || dayOfWeek == 1);
		}

		light.setVisible(v);
		// A hidden light skips the distance tint.
		if (!v) {
			return;
		}
		this.setDistanceColorTransform(light, 200f, "light");

	}

	private void onEvent(LibEvent e) {
		this.refreshLight();
	}

	/**
	 * Context changes retint the body and then recompute the light.
	 */
	private void updateLight() {
		this.setDistanceColorTransform(this.getContainer().getChildByNameOrNull("body_mc"), 200f);
		this.refreshLight();
	}

	@Override
	protected void doAttach() {
		this.timer = new Timeline(context.moment);
		this.timer.onChange.add(this.listener);

		ArrayList<TimeMark> variants = new ArrayList<>();
		variants.add(new TimeMark(data.sleepChance, "sleep"));
		variants.add(new TimeMark(data.wakeChance, "wake"));
		this.timer.setMarks(variants);

		this.updateLight();
	}

	@Override
	protected void doPlay(boolean play) {

	}

	@Override
	protected void doDetach() {
		// The listener is removed before the timeline is disposed, so the old timeline stops
		// calling refreshLight; doAttach builds a fresh one.
		this.timer.onChange.remove(this.listener);
		this.timer.dispose();
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta d) {
		// An astro change in the moment delta also triggers a refresh, not only a light change.
		if (d.allChanged || d.lightChanged || (d.momentModelDelta != null && d.momentModelDelta.astro)) {
			this.updateLight();
		}
	}
}
