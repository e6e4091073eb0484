/*
 * Animates and tints the seven palms of the harbor scene. doAttach wires a DynamicWindModel to the
 * context and wraps palm1_mc through palm7_mc in PalmParts. Each model change then pushes a wind
 * force to every palm's Mover and the context wind speed to its leaves. doPlay passes the play
 * state to movers, leaves and model, and doDetach undoes the attach.
 */
package app.seaside.harbor;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;
import shared.lib.anim.motion.Mover;
import base.core.render.SpriteRenderUtils;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.util.DynamicWindModel;

public class PalmsPart extends LandscapePart {

	private LibEventListener<LibEvent> windListener = event -> onEvent(event);
	private DynamicWindModel windModel = new DynamicWindModel();
	private PalmPart[] palms = new PalmPart[0];

	private void onEvent(LibEvent e) {
		this.onTick();
	}

	/**
	 * Applies wind to a palm's mover
	 */
	private void applyWind(Mover mover) {
		float windSpeed = this.windModel.getSpeed();

		// A NaN speed leaves the previous force in place.
		if (Float.isNaN(windSpeed)) {
			return;
		}

		// The force is 1.5 to 1.7 times |speed|^1.2 and takes the sign of the speed, with a new
		// random factor for each palm and call. A speed of 5 gives about 10.3 to 11.7.
		float mod = (float) (1.5 + Math.random() * 0.2f);
		float df = (float) (mod * Math.pow(Math.abs(windSpeed), 1.2f));
		if (windSpeed < 0) df = -df;
		mover.setForce(df);
	}

	private void onTick() {
		this.updatePalms();
	}

	private void updatePalms() {
		for (int i = 0; i < palms.length; i++) {
			PalmPart palm = palms[i];
			this.applyWind(palm.getMover());
			// The leaves take the context wind speed, not the model speed used for the force.
			palm.getLeaves().setWindSpeed(context.getWindSpeed());
		}
	}

	private void update() {
		// The vector is a shared temporary, so it is filled once and applied right away to all
		// seven palms.
		float[] vector = Stage.Companion.getTempInstance().getV();
		context.computeColorTransform(vector, 200);

		DisplayObjectContainer c = this.getContainer();

		int n = 7;
		for (int i = 0; i < n; i++) {
			String name = "palm" + (i + 1) + "_mc";
			DisplayObject child = c.getChildByNameOrNull(name);
			SpriteRenderUtils.applyColorTransform(child, vector);
		}
	}

	@Override
	protected void doAttach() {
		this.windModel.setContext(context);
		this.windModel.onChange.add(this.windListener);
		this.windModel.setPlay(this.isPlay());

		int n = 7;
		palms = new PalmPart[n];
		for (int i = 0; i < n; i++) {
			String name = "palm" + (i + 1) + "_mc";
			DisplayObject child = this.getContainer().getChildByNameOrNull(name);
			PalmPart palm = new PalmPart((DisplayObjectContainer) child);
			palm.getLeaves().setPlaying(isPlay());
			palms[i] = palm;
		}

		this.update();
	}

	@Override
	protected void doPlay(boolean play) {
		for (int i = 0; i < palms.length; i++) {
			PalmPart palm = palms[i];
			palm.getMover().setPlay(play);
			palm.getLeaves().setPlaying(play);
		}

		this.windModel.setPlay(play);
	}

	@Override
	protected void doDetach() {
		this.windModel.setContext(null);
		this.windModel.onChange.remove(this.windListener);
		int n = palms.length;
		for (int i = 0; i < n; i++) {
			palms[i].dispose();
		}
		// The empty array makes doPlay and updatePalms loop over nothing until the next attach.
		palms = new PalmPart[0];
	}

	@Override
	protected void doDispose() {
		this.windModel.dispose();
		this.windModel = null;
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta d) {
		if (d.allChanged || d.lightChanged) {
			this.update();
		}
	}
}
