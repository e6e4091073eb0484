/*
 * Shows the night sky: a star texture sheet plus a StarField of shooting stars, faded by sun
 * elevation and by sky brightness at the layer bottom. Becoming visible and full or astronomical
 * sky changes call update(), which hides both in full day or when the sun is high, and otherwise
 * recomputes lightAlpha and the sheet alpha; air-only changes call just updateLight().
 */
package landscape.sky.stars;

import rs.lib.mp.event.DeltaEvent;
import app.graphics.TextureFactory;
import app.landscape.region.context.LandscapeDelta;
import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;
import landscape.sky.classic.SkyDebugState;
import app.core.textures.CoreView;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.event.DataEvent;

/**
 * Contains {@link StarField}
 *
 */
public final class StarLayer extends SkyChildLayer {

	private final StarSheetBase starSheet;
	private StarField starField;
	private float lightAlpha = 1.0F;
	private final AlphaColor sampleBuffer = new AlphaColor();
	public static final StarLayerCompanion companion;

	public final StarField getStarField() {
		return this.starField;
	}

	/**
	 * @param sky skyLayer
	 */
	public StarLayer(SkyLayer sky) {
		super(sky);
		this.starSheet = TextureFactory.instance.createSpriteTexture(CoreView.Companion.getInstance().getCoreTexturesRepo().getStarTexture().getTexture());
		// The sheet starts hidden until update() decides from the sky state; its enabled and play
		// flags copy the layer's current ones.
		this.starSheet.setVisible(false);
		this.starSheet.setEnabled(this.isContentVisible());
		this.starSheet.setPlay(this.isPlay());
		this.addChild(this.starSheet);
		this.starField = new StarField(sky);
		this.addChild(this.starField);
	}

	private final float computeLightAlpha() {
		float sunAltitude = (float) this.getSkyModel().location.astro.getSunMoonState().sun.elevation;
		float a;
		// A linear ramp over 16 degrees: elevation 1 or above gives 0, -15 or below gives 1, and
		// -7 gives (1 + 7) / 16 = 0.5.
		if (sunAltitude >= 1.0F) {
			a = 0.0F;
		} else if (sunAltitude <= -15.0F) {
			a = 1;
		} else {
			a = 1 * (1.0F - sunAltitude) / 16.0F;
		}

		return a;
	}

	private final void updateAlpha() {
		this.lightAlpha = this.computeLightAlpha();
	}

	private final void update() {
		boolean nightVisible = !this.getSkyModel().isFullDay();
		// Both the sheet and the field are hidden here.
		if (!nightVisible) {
			this.starSheet.setVisible(nightVisible);
			this.starField.setVisible(nightVisible);
		} else {
			this.updateAlpha();
			boolean visible = this.lightAlpha > 0.0F;
			this.starSheet.setVisible(visible);
			this.starField.setVisible(visible);
			if (visible) {
				this.updateLight();
			}
		}
	}

	private final void updateLight() {
		float y = this.getHeight();
		// Height is NaN before layout; the sheet then keeps its previous alpha.
		if (!Float.isNaN(y)) {
			AlphaColor result = this.getSkyModel().getRenderer().getAlphaColorOrThrow(y, this.sampleBuffer);
			// e.g. lightAlpha 0.5 and renderer alpha 0.2 give sheet alpha 0.4.
			this.starSheet.setAlpha(lightAlpha * (1.0F - result.alpha));
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		this.starSheet.setPlay(play);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (!this.isDisposed()) {
			this.starSheet.setEnabled(visible);
			if (visible) {
				this.update();
			}
		}
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		// The guard skips a sheet that is already disposed by this point.
		if (!this.starSheet.isDisposed()) {
			this.starSheet.dispose();
		}

	}

	@Override
	protected void doLayout() {
		this.layoutExpandChildren();
		this.starSheet.setY(this.getHeight());
		// Sizes are truncated to whole pixels; a width change resets the sheet's frame.
		this.starSheet.setSize((int)this.getWidth(), (int)this.getHeight());
	}

	@Override
	protected void doSkyChange(DeltaEvent e) {
		if (this.isContentVisible()) {
			SkyDebugState event = (SkyDebugState) e.delta;
			// Full or astronomical changes redo everything; otherwise only an air change in the
			// landscape context refreshes the sheet alpha, and a null context delta does nothing.
			if (!event.all && !event.astro) {
				LandscapeDelta delta = event.contextDelta;
				boolean landscapeHeightsChange = delta != null ? delta.airChanged : false;
				if (landscapeHeightsChange) {
					this.updateLight();
				}
			} else {
				this.update();
			}

		}
	}

	static {
		companion = new StarLayerCompanion();
	}

	public static final class StarLayerCompanion {
		private StarLayerCompanion() {
		}
	}
}
