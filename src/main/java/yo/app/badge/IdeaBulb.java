/*
 * A bulb sprite that, while shown, is tinted on every tick of the given Ticker with a strength
 * that cycles every 2 seconds; setShown adds or removes the tick listener and toggles the sprite's
 * visibility.
 */
package yo.app.badge;

import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Ticker;
import app.core.textures.CoreView;

/**
 * Pulsing light bulb icon shown next to the egg counter.
 */
public class IdeaBulb {

	private static int MODE_OFF = 1;
	private static int MODE_PULSING = 2;
	private LibEventListener<LibEvent> pulseListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			long time = host.getTime();
			if (mode == MODE_PULSING) {
				// d is the position within a 2000 ms cycle; the tint runs from 0.55 at the cycle
				// edges down to 0.2 at its middle, e.g. 500 ms in gives d 0.25 and a tint of
				// 0.375.
				double d = (float) (System.currentTimeMillis() % 2000L) / 2000L;
				float pulse = (float) (Math.abs(d - 0.5d) * 0.7f + 0.2f);
				float[] colorTransform = bulbImage.requestColorTransform();
				ColorTransform.applyTint(colorTransform, 1406915, pulse);
				bulbImage.applyColorTransform();
			}
		}
	};
	private int mode = MODE_OFF;
	private boolean visible = true;
	private Ticker host;
	public TextureSprite bulbImage;

	public IdeaBulb(Ticker ticker) {
		this.host = ticker;
		TextureAtlas textureAtlas = CoreView.getThreadInstance().uiAtlas;
		this.bulbImage = new TextureSprite(textureAtlas.getTextureRegion("idea-bulb"));
		this.bulbImage.setColorLight(1406915);
		this.mode = MODE_PULSING;
	}

	private void startPulse() {
		this.host.onTick.add(this.pulseListener);
	}

	private void stopPulse() {
		this.host.onTick.remove(this.pulseListener);
	}

	public void setShown(boolean shown) {
		if (this.visible == shown) {
			return;
		}
		this.visible = shown;
		if (shown) {
			startPulse();
		} else {
			stopPulse();
		}
		this.bulbImage.setVisible(shown);
		// Applies the tint once right away, so the sprite's colour is current even before the
		// first tick.
		this.pulseListener.onEvent(null);
	}
}
