/*
 * Shows a house-smoke puff effect at the far parallax distance and turns it on or off. It plays
 * only while the part is playing and a private timeline's current label is "ok" (or alwaysPlay is
 * set). doStart must run before doAttach, because it creates the timeline and the HouseSmoke that
 * attach, update and validatePlay use. Wind speed and sky light come from the landscape context.
 * When the moment is live, changes fade the smoke with smoothStart and smoothStop; otherwise puffs
 * are populated or cleared at once.
 */
package app.scenery.exterior;

import java.util.ArrayList;

import app.core.textures.CoreView;
import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import lib.android.util.PathUtils;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.time.TimeEntry;
import rs.lib.mp.time.Timeline;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.gl.effects.smoke.HouseSmoke;

public class SmokePart extends LandscapePart
{
	private HouseSmoke smoke;
	private Timeline timeline;
	public static float distance = 7000f;
	private LibEventListener playListener = new LibEventListener<LibEvent>() {
		public void onEvent (LibEvent event) {
			// Whether the moment is live picks smooth or instant transitions in validatePlay.
			playing = context.moment.isLive();
			validatePlay();
		}
	};
	private boolean playing = false;
	private static boolean alwaysPlay = false;
	
	public SmokePart()
	{
		super("smoke_mc");
		setParallaxDistance(distance);
	}
	
	private void update ()
	{
		float value = context.getWindSpeed();
		// NaN never equals itself, so without this the comparison below would repopulate puffs on
		// every update.
		if (Float.isNaN(value)) value = 0;
		if (smoke.getWindSpeed() != value) {
			smoke.setWindSpeed(value);
			// Puffs spawned under the old wind are discarded and regenerated only if the smoke is
			// currently visible.
			if (smoke.getPlay()) {
				smoke.clearPuffs();
				smoke.populate();
			}
		}
		validatePlay();
		updateLight();
	}
	
	private void updateLight()
	{
		float[] matrix = smoke.requestColorTransform();
		// drawSky writes the sky tint for distance 7000 into the smoke's requested matrix before
		// it is applied.
		context.drawSky(matrix, distance);
		smoke.applyColorTransform();
	}
	
	private void validatePlay()
	{
		boolean play = isPlay() && (PathUtils.isEqual(timeline.getCurrentLabel(), "ok") || alwaysPlay);
		if (smoke.getPlay() == play) return;
		// A live moment gets a gradual change. Otherwise, the puffs are filled or emptied
		// immediately and the play flag is set directly.
		if (playing) {
			if (play) smoke.smoothStart();
			else smoke.smoothStop();
		}
		else {
			if (play) smoke.populate();
			else smoke.clearPuffs();
			smoke.setPlay(play);
		}
	}
	
	protected void doAttach()
	{
		getContainer().addChild(smoke);
		timeline.onChange.add(playListener);
		update();
	}
	
	protected void doDetach()
	{
		getContainer().removeChild(smoke);
		timeline.onChange.remove(playListener);
	}
	
	protected void doDispose ()
	{
		Timeline timeline = this.timeline;
		// A part that was never started has no timeline or smoke to release.
		if (timeline == null) return;
		timeline.dispose();
		smoke.dispose();
		smoke = null;
	}
	
	protected void doLandscapeContextChange (LandscapeDelta delta)
	{
		if (delta.allChanged || delta.weatherChanged) {
			// Clearing playing makes the weather-driven update switch the smoke instantly instead
			// of fading.
			playing = false;
			update();
		}
		else if (delta.lightChanged) {
			updateLight();
		}
	}
	
	protected void doPlay (boolean value)
	{
		validatePlay();
	}
	
	protected void doStart()
	{
		timeline = new Timeline();
		ArrayList list = new ArrayList();
		// Entries alternate between "ok" and empty labels, so smoke is allowed only during the
		// "ok" spans, which start at 0.5, 6, 8, 14 and 19.
		list.add(new TimeEntry(30f/60f, "ok"));
		list.add(new TimeEntry(3f, ""));
		list.add(new TimeEntry(6f, "ok"));
		list.add(new TimeEntry(7f, ""));
		list.add(new TimeEntry(8f, "ok"));
		list.add(new TimeEntry(9f, ""));
		list.add(new TimeEntry(14f, "ok"));
		list.add(new TimeEntry(15.083333f, ""));
		list.add(new TimeEntry(19f, "ok"));
		list.add(new TimeEntry(20f, ""));
		timeline.setEntries(list);
		timeline.setMoment(context.moment);
		SpriteTree textures = CoreView.getThreadInstance().getCoreTexturesRepo().landscapeShareTask.helper;
		
		float scale = getVectorScale();
		HouseSmoke smoke = this.smoke = new HouseSmoke(textures.getTexturesForKey("Puff2"));
		// Position and the 0.75 size are given in vector units and multiplied by the part's vector
		// scale.
		smoke.setX(1095 * getVectorScale());
		smoke.setY(35 * getVectorScale());
		smoke.setScaleX(0.75f * scale);
		smoke.setScaleY(0.75f * scale);
		smoke.setTemperature(0);
	}
}
