/*
 * Configures the animated river surface. doInitWater scales a fixed water rectangle, sets the
 * distance range and builds the main wave sheet from the shared wave texture. It also builds a
 * narrower moon sheet when moon waves are shown. Updates give the main sheet a constant amplitude
 * and a fixed density that drops to zero at no-wave temperatures. The moon sheet's amplitude
 * follows the squared wind speed.
 */
package app.landscape.buildings;

import rs.lib.mp.interpolation.FloatInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.strings.MathUtil;

import app.core.textures.CoreView;
import app.texture.BaseTexture;
import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForRiver;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;

public class RiverWaterPart extends AnimatedWaterPart {
	/**
	 * The rectangle is in unscaled vector units, and doInitWater multiplies every field by the
	 * vector scale. With scale 2 it becomes x 0, y -4, width 830 and height 130.
	 */
	private static final Rectangle waterBounds = new Rectangle(0, -2, 415, 65);
	private FloatInterpolator waveAmplitudeCurve;

	public RiverWaterPart() {
		super("river/waterPart_mc", null);
		// This curve is keyed by absolute wind speed. It rises from 0.002 at 0 to 0.008 at 8, then
		// falls to 0.001 at 15.
		waveAmplitudeCurve = new FloatInterpolator(new InterpolationPoint[]{
				new InterpolationPoint(0, 0.002f), 
				new InterpolationPoint(8, 0.008f), 
				new InterpolationPoint(15, 0.001f) 
		});
		setWindToWaterColorInterpolator(new WindToWaterColorInterpolatorForRiver());
	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
	}

	@Override
	protected void doDetach() {
		super.doDetach();
	}

	@Override
	protected void doInitWater() {
		float s = getVectorScale();
		Rectangle from = waterBounds;
		Rectangle r = new Rectangle(from.getX()*s, from.getY()*s, from.getWidth()*s, from.getHeight()*s);
		myWater.setBounds2(r);
		
		setDistanceRange(1000, 2000);

		// The texture comes from the core view of the current thread, so doInitWater relies on
		// running on a thread that has one.
		BaseTexture texture = (BaseTexture) CoreView.getThreadInstance().getCoreTexturesRepo().waveTextureTask.texture;

		WaveSheet g = new WaveSheet(texture);
		myWater.setWaveSheet(g);
		g.setWaveIdentityScale(1.5f * s);
		g.periodMs = 800;
		g.waveShiftXDiameter = 120;
		g.setFocalLength(120);
		g.setEyeY(140*s);
		g.setX(230*s);
		g.setFrontScreenWidth(150*s);
		g.setFrontZ(100);
		g.setBackZ(420);

		if (myShowMoonWaves) {
			WaveSheet m = createMoonWaveSheetFromSource(g);
			m.setFrontScreenWidth(20 * s);
			m.setBackZ(420);
			m.waveShiftXDiameter = 20;
			myWater.setMoonWaveSheet(m);
		}
	}
	
	@Override
	protected void doUpdateMoonWaveSheet(WaveSheet moonSheet) {
		float windSpeed = context.getWindSpeed();
		float windSqr = windSpeed * windSpeed;

		// Maps the squared wind speed over 0 to 400 onto amplitudes from 0.4 to 0.7. With a linear
		// mapping, wind 10 gives 100, a quarter of the span, which yields 0.475.
		float amplitude = MathUtil.interpolate(windSqr, 0, (float)Math.pow(20, 2), 0.4f, 0.7f);
		
		MathUtil.interpolate(windSqr, 0, (float)Math.pow(20, 2), 0.010f, 0.020f);

        float density = 0.003f;
		isNoWaveTemperature();

		moonSheet.setDensity(density);
		moonSheet.setAmplitude(amplitude);
	}
	
	@Override
	protected void doUpdateWaveSheet() {
		float windSpeed = context.getWindSpeed();
		float windK = (Float) waveAmplitudeCurve.get(Math.abs(windSpeed));
		float density = 0.0025000002f;
		if (isNoWaveTemperature()) density = 0;

		WaveSheet g = myWater.getWaveSheet();

		g.setDensity(density);
		g.setAmplitude(0.5f);
	}

}
