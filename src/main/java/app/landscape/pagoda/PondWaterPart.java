/*
 * Animated pond water for the pagoda scene. On attach it reflects a sibling reflection clip when
 * one exists. On init it scales fixed vector bounds and sets up a wave texture sheet with camera
 * and frustum settings, plus a narrower moon wave sheet when moon waves are shown. Each update
 * sets wave density from the temperature and applies a fixed amplitude.
 */
package app.landscape.pagoda;

import rs.lib.mp.display.Rectangle;

import app.core.textures.CoreView;
import app.texture.BaseTexture;

import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForPond;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;

public class PondWaterPart extends AnimatedWaterPart {
	/**
	 * Water rectangle in vector units; doInitWater multiplies each field by the vector scale.
	 */
	private static final Rectangle bounds = new Rectangle(330, 0, 690, 75);
	
	/**
	 * Maps wind speed to a value through the points 0→0.002, 8→0.008 and 15→0.001;
	 * doUpdateWaveSheet reads it with the absolute wind speed.
	 */
	private rs.lib.mp.interpolation.FloatInterpolator windCurve = new rs.lib.mp.interpolation.FloatInterpolator(new rs.lib.mp.interpolation.InterpolationPoint[]{
			new rs.lib.mp.interpolation.InterpolationPoint(0, 0.002f), new rs.lib.mp.interpolation.InterpolationPoint(8, 0.008f), new rs.lib.mp.interpolation.InterpolationPoint(15, 0.001f)
	});


	public PondWaterPart() {
		super ( "water_mc/waterPart_mc", null);
		setWindToWaterColorInterpolator(new WindToWaterColorInterpolatorForPond());
	}

	@Override
	protected void doAttach () {
		super.doAttach();
		// The reflection clip is looked up by name among the part's siblings; when it is absent,
		// no clip is reflected and the reflection distance stays unset.
		rs.lib.mp.display.DisplayObject reflectionClip = dob.parent.getChildByNameOrNull("reflection_mc");
		if(reflectionClip != null) {
			myWater.addClipToReflection(reflectionClip);	
			setReflectionDistance(400);
		}
	}

	@Override
	protected void doDetach() {
		super.doDetach();

	}

	@Override
	protected void doInitWater () {
		float s = getVectorScale();
		// With a vector scale of 2 the bounds become x 660, y 0, width 1380 and height 150.
		Rectangle b = new Rectangle(bounds.getX() * s, bounds.getY() * s, bounds.getWidth() * s, bounds.getHeight() * s);
		this.myWater.setBounds2(b);
		this.setDistanceRange(400, 1500);

		BaseTexture texture = (BaseTexture)CoreView.getThreadInstance().getCoreTexturesRepo().waveTextureTask.texture;

		WaveSheet sheet = new WaveSheet(texture);
		this.myWater.setWaveSheet(sheet);

		float n = 5;
		sheet.setWaveIdentityScale(n * s);
		float timePeriod = 3;
		// A period of 3 × 600 gives 1800 ms.
		sheet.periodMs = timePeriod * 600;
		
		float frontStart = 100;
		float backStart = 420;
		
		sheet.waveShiftXDiameter = 120;

		// Camera position, field of view and frustum sizes

		float fovX = 120;
		sheet.setFocalLength(fovX);

		float eyeY = 210;
		sheet.setEyeY(eyeY * s);

		float waterX = 500;
		sheet.setX(waterX * s);

		float frontScreenWidth = 700;
		sheet.setFrontScreenWidth(frontScreenWidth * s);

		sheet.setFrontZ(frontStart);
		sheet.setBackZ(backStart);

		// The moon sheet is created from the main sheet, then given a 40-unit front width and a
		// shift diameter of 20.
		if (myShowMoonWaves) {
			WaveSheet moonSheet = createMoonWaveSheetFromSource(sheet);
        	moonSheet.setFrontScreenWidth(40 * s);
			moonSheet.setBackZ(backStart);
			moonSheet.waveShiftXDiameter = 20;
			this.myWater.setMoonWaveSheet(moonSheet);
		}

	}

	@Override
	protected void doUpdateMoonWaveSheet (WaveSheet value) {
		float wind = context.getWindSpeed();
		float windSqr = wind * wind;
		// Both amplitudes map the squared wind speed over 0 to 400, which is wind 0 to 20, onto
		// their own output ranges.
		float amplitude = rs.lib.mp.strings.MathUtil.map(windSqr, 0, (float)Math.pow(20, 2),  0.4f, 0.7f);
		float amplitude2 = rs.lib.mp.strings.MathUtil.map(windSqr, 0, (float)Math.pow(20, 2),  0.01f, 0.02f);
		float waveDensity;
		if (this.isNoWaveTemperature()) {
			waveDensity = 0;
		}
		else {
			waveDensity = 0.003f;
		}
		value.setDensity(0.003f);
		value.setAmplitude(amplitude);
	}
	
	@Override
	protected void doUpdateWaveSheet () {
		float wind = context.getWindSpeed();
		float density = ((Float)windCurve.get(Math.abs(wind))).floatValue();
		float waveDensity;
		// Temperatures flagged as no-wave flatten the main sheet to density 0; otherwise the
		// density is 0.0005, and the amplitude is always 0.5.
		if (this.isNoWaveTemperature()) {
			waveDensity = 0;
		}
		else {
			waveDensity = 0.0005f;
		}
		WaveSheet sheet = myWater.getWaveSheet();
		sheet.setDensity(waveDensity);
		sheet.setAmplitude(0.5f);
	}
}
