/*
 * Animates a wind sock built from the Sock symbol on attach, feeds it the context's wind speed,
 * and tints the sock, pole, pole light and grass for the current light. Full or weather changes
 * update both speed and tint, light-only changes update just the tint, and play changes start or
 * stop the animation. Nothing updates until attach has built the sock.
 */
package app.landscape.airport;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.MovieClip;

import base.core.render.SpriteRenderUtils;

import yo.lib.gl.effects.windSock.WindSock;

public class WindSockPart extends LandscapePart {

	private WindSock windSock;

	public WindSockPart() {
		super("windSock_mc");
	}

	private void update() {
		// Null before attach, or when the Sock symbol could not be built.
		if (windSock == null) return;

		float windSpeed = context.getWindSpeed();
		windSock.setWindSpeed(windSpeed);

		updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer container = getContainer();
		DisplayObject sock = container.getChildByNameOrNull("sock_mc");
		DisplayObject pole = container.getChildByNameOrNull("pole_mc");
		DisplayObject poleLight = container.getChildByNameOrNull("poleLight_mc");
		DisplayObject ground = container.getChildByNameOrNull("grass_mc");

		boolean night = context.lightModel.isNight();

		poleLight.setVisible(night);

		// The sky color at distance 100 forms the base transform; the grass always uses this base,
		// even at night.
		float[] transform = getStage().getV();
		context.drawSky(transform, 100);
		float[] colorTransform = transform;
		// At night, the color 0xeeffbb is multiplied by the sky's light layer. The product tints
		// the pole light and replaces the base for the sock and pole.
		if (night) {
			float[] lightTransform = getStage().getV1();
			ColorTransformUtil.setColor(lightTransform, 0xeeffbb);
			float[] lightTransform2 = getStage().getV2();
			context.drawSkyWithLayer(lightTransform2, 100, "light");
			lightTransform = ColorTransformUtil.multiply(lightTransform, lightTransform2);
			SpriteRenderUtils.applyColorTransform(poleLight, lightTransform);
			colorTransform = lightTransform;
		}
		SpriteRenderUtils.applyColorTransform(sock, colorTransform);
		SpriteRenderUtils.applyColorTransform(pole, colorTransform);
		if (ground != null) SpriteRenderUtils.applyColorTransform(ground, transform);
	}

	@Override
	protected void doAttach() {
		float s = getVectorScale();

		MovieClip sock = (MovieClip)buildDobForKey("Sock");
		if (sock == null) return;
		// Pivot (0, 6) and position (0, -112) are vector units times the scale; e.g. with scale 2
		// the sock sits 224 units above the container origin.
		sock.setPivotX(0 * s);
		sock.setPivotY(6 * s);

		sock.setX(0 * s);
		sock.setY(-112 * s);

		DisplayObjectContainer container = getContainer();
		windSock = new WindSock(container, sock);
		windSock.setPlay(isPlay());

		update();
	}

	@Override
	protected void doDetach() {
		if (windSock != null) windSock.dispose();
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		// A weather change already refreshes the tint through update, so the light branch is
		// skipped after it.
		if (delta.allChanged || delta.weatherChanged) {
			update();
			return;
		}
		if (delta.lightChanged) {
			updateLight();
		}
	}

	@Override
	protected void doPlay(boolean play) {
		if (windSock == null) return;
		windSock.setPlay(play);
	}
}
