/*
 * Sets up the animated sea surface and its looping wave sound. doInitWater scales fixed water
 * bounds and wave-sheet geometry by the vector scale and, when enabled, builds a moon-reflection
 * sheet. doUpdateWaveSheet and doUpdateMoonWaveSheet set amplitude from wind speed. The loop sound
 * exists only with a sound manager, is active while attached, and is enabled only when playing
 * with a temperature that is unknown or above -2.
 */
package app.seaside.props;

import app.core.textures.CoreView;

import app.sound.PooledSound;
import rs.lib.mp.sound.SoundManager;
import app.texture.BaseTexture;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.strings.MathUtil;

import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;

public class SeaWaterPart extends AnimatedWaterPart {
    /**
     * Unscaled units; doInitWater multiplies every field by the vector scale.
     */
    private final static Rectangle waterBounds = new Rectangle(72f, 10f, 890f, 79f);
    private PooledSound waterSound;

    public SeaWaterPart() {
        super("waterPart_mc", "beacon_mc");
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        if (waterSound != null) {
            updateSoundVolume();
            waterSound.setActive(true);
        }
    }

    @Override
    protected void doDetach() {
        super.doDetach();
        if (waterSound != null) {
            waterSound.setActive(false);
        }
    }

    @Override
    protected void doDispose() {
        if (waterSound != null) {
            waterSound.dispose();
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        SoundManager sm = (SoundManager) getSoundManager();
        if (sm != null) {
            // Volume stays at 0.2; updateSoundVolume only switches the sound on and off.
            waterSound = new PooledSound(sm, "yolib/waves_loop_1.ogg");
            waterSound.priority = 5;
            waterSound.setVolume(0.2f);
        }
    }

    @Override
    protected void doInitWater() {
        float scale = getVectorScale();
        // E.g. at scale 2 the bounds become (144, 20, 1780, 158).
        Rectangle bounds = new Rectangle(waterBounds.getX() * scale, waterBounds.getY() * scale, waterBounds.getWidth() * scale, waterBounds.getHeight() * scale);
        myWater.setBounds2(bounds);
        setDistanceRange(400, 1500);

        BaseTexture tex = (BaseTexture) CoreView.getThreadInstance().getCoreTexturesRepo().waveTextureTask.texture;


        WaveSheet waveSheet = new WaveSheet(tex);
        waveSheet.name = "sea wave sheet";
        myWater.setWaveSheet(waveSheet);
        // Screen-space values (identity scale, eye Y, X, front width) are multiplied by scale; the
        // focal length and the front and back Z are not.
        waveSheet.setWaveIdentityScale(6 * scale);
        waveSheet.periodMs = 2000.0f;
        waveSheet.waveShiftXDiameter = 20;
        waveSheet.setFocalLength(200);
        waveSheet.setEyeY(300 * scale);
        waveSheet.setX(500 * scale);
        waveSheet.setFrontScreenWidth(400f * scale);
        waveSheet.setFrontZ(400);
        waveSheet.setBackZ(1700);

        // The moon sheet is derived from the main sheet but with a much narrower front width, 20 *
        // scale.
        if (myShowMoonWaves) {
            WaveSheet moonWaveSheet = createMoonWaveSheetFromSource(waveSheet);
            moonWaveSheet.name = "sea Moon wave sheet";
            moonWaveSheet.setFrontScreenWidth(20f * scale);
            moonWaveSheet.setBackZ(1700);
            myWater.setMoonWaveSheet(moonWaveSheet);
        }
    }

    @Override
    protected void doPlay(boolean play) {
        super.doPlay(play);
        if (waterSound != null) updateSoundVolume();
    }

    @Override
    protected void doUpdateMoonWaveSheet(WaveSheet moonWaveSheet) {
        float density;
        float amplitude;
        float windSpeed = context.getWindSpeed();
        // Squared wind speed is mapped from 0..400 to an amplitude of 0.4..0.7; e.g. wind 10 gives
        // 100, a quarter of the way, so 0.475.
        float distance = windSpeed * windSpeed;
        float farDistance = (float) Math.pow(20, 2);
        amplitude = MathUtil.map(distance, 0, farDistance, 0.4f, 0.7f);
        density = MathUtil.map(distance, 0, farDistance, 0.01f, 0.02f);
        isNoWaveTemperature();

        moonWaveSheet.setDensity(0.0005f);
        moonWaveSheet.setAmplitude(amplitude);

    }

    @Override
    protected void doUpdateWaveSheet() {
        WaveSheet waveSheet = myWater.getWaveSheet();
        if (waveSheet == null) return;

        float density;
        float amplitude;
        float windSpeed = context.getWindSpeed();
        float distance = windSpeed * windSpeed;
        float farDistance = (float) Math.pow(15, 2);
        density = MathUtil.map(distance, 0, farDistance, 0.0001f, 0.0002f);
        farDistance = (float) Math.pow(20, 2);
        // Squared wind 0..400 maps to an amplitude of 0.5..1, so wind 20 gives full amplitude.
        amplitude = MathUtil.map(distance, 0, farDistance, 0.5f, 1f);
        waveSheet.setDensity(0.00004f);
        waveSheet.setAmplitude(amplitude);
        // The sound is re-checked on each wave update, so temperature changes reach it here as
        // well.
        if (waterSound != null) updateSoundVolume();
    }

    private void updateSoundVolume() {
        if (waterSound == null) return;
        float waterTemperature = context.getWeather().temperature.getValue();
        // An unknown (NaN) temperature counts as warm enough; e.g. -5 disables the sound and 0
        // enables it, provided the part is playing.
        boolean validate = isPlay() && (Float.isNaN(waterTemperature) || waterTemperature > -2);
        waterSound.setEnabled(validate);
    }
}
