package yo.lib.gl.effects.water.animated;

import java.util.ArrayList;

import app.texture.BaseTexture;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Ticker;

/**
 * Wave glints on a water surface seen in perspective. The eye stands eyeY above the water; a
 * point at depth z is drawn eyeY * focalLength / z below the horizon, measured from the back edge
 * (backZ) of the sheet, so the sheet spans from y = 0 at backZ down to its front edge at frontZ.
 * The sheet is frontScreenWidth wide at frontZ and narrows in proportion to 1 / z, centred on x.
 * Waves are scattered over the sheet, density waves per square pixel; each one lives periodMs,
 * rising to amplitude alpha and fading again, swaying sideways by up to waveShiftXDiameter / 2
 * (scaled by depth), then reappears elsewhere.
 */
public class WaveSheet extends DisplayObjectContainer {
    public float[] ctVector = ColorTransformUtil.INSTANCE.create();
    public float periodMs = 1000f;
    public float waveShiftXDiameter;
    private final BaseTexture texture;
    private final ArrayList<Wave> waves = new ArrayList<>();
    private final float[] waveCt = ColorTransformUtil.INSTANCE.create();
    private float waveIdentityScale = 1f;
    private float focalLength = 100f;
    private float eyeY = 100f;
    private float frontScreenWidth = 100f;
    private float frontZ = 100f;
    private float backZ = 1000f;
    private float density;
    private float amplitude = 1f;
    private boolean isPlay;
    private Ticker ticker;

    private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            tick(ticker.deltaMs);
        }
    };

    public WaveSheet(BaseTexture texture) {
        this.texture = texture;
    }

    private static final class Wave {
        final TextureSprite sprite;
        float z;
        float baseX;
        float phase;

        Wave(TextureSprite sprite) {
            this.sprite = sprite;
        }
    }

    public final float getWaveIdentityScale() {
        return waveIdentityScale;
    }

    public final void setWaveIdentityScale(float value) {
        waveIdentityScale = value;
        relayout();
    }

    public final float getFocalLength() {
        return focalLength;
    }

    public final void setFocalLength(float value) {
        focalLength = value;
        rebuild();
    }

    public final float getEyeY() {
        return eyeY;
    }

    public final void setEyeY(float value) {
        eyeY = value;
        rebuild();
    }

    public final float getFrontScreenWidth() {
        return frontScreenWidth;
    }

    public final void setFrontScreenWidth(float value) {
        frontScreenWidth = value;
        rebuild();
    }

    public final float getFrontZ() {
        return frontZ;
    }

    public final void setFrontZ(float value) {
        frontZ = value;
        rebuild();
    }

    public final float getBackZ() {
        return backZ;
    }

    public final void setBackZ(float value) {
        backZ = value;
        rebuild();
    }

    public final float getDensity() {
        return density;
    }

    public final void setDensity(float value) {
        if (density == value) return;
        density = value;
        rebuild();
    }

    public final float getAmplitude() {
        return amplitude;
    }

    public final void setAmplitude(float value) {
        amplitude = value;
        updateWaveColors();
    }

    public final boolean isPlay() {
        return isPlay;
    }

    public final void setPlay(boolean value) {
        if (isPlay == value) return;
        isPlay = value;
        if (value) {
            ticker = getThreadController().getTicker();
            ticker.onTick.add(onTick);
        } else if (ticker != null) {
            ticker.onTick.remove(onTick);
            ticker = null;
        }
    }

    /**
     * Applies ctVector to every wave, each with its own momentary alpha.
     */
    public final void ctVectorUpdated() {
        updateWaveColors();
    }

    /**
     * Screen y of depth z below the back edge of the sheet.
     */
    public final float projectY(float z) {
        return eyeY * focalLength / z - eyeY * focalLength / backZ;
    }

    /**
     * Sheet width at depth z.
     */
    public final float widthAtZ(float z) {
        return frontScreenWidth * frontZ / z;
    }

    public final int getWaveCount() {
        return waves.size();
    }

    @Override
    protected void doDispose() {
        setPlay(false);
        waves.clear();
        super.doDispose();
    }

    private void rebuild() {
        int count = 0;
        if (density > 0 && frontZ > 0 && backZ > frontZ) {
            float height = projectY(frontZ);
            count = (int) Math.ceil(density * frontScreenWidth * height);
        }
        while (waves.size() > count) {
            Wave wave = waves.remove(waves.size() - 1);
            removeChild(wave.sprite);
            wave.sprite.dispose();
        }
        while (waves.size() < count) {
            Wave wave = new Wave(new TextureSprite(new TextureRegion(texture)));
            respawn(wave);
            // A new wave starts somewhere in its life, so the sheet does not pulse all at once.
            wave.phase = (float) Math.random();
            waves.add(wave);
            addChild(wave.sprite);
        }
        relayout();
    }

    /**
     * Picks a new place for the wave, uniform over the sheet's screen area: 1 / z is drawn
     * uniformly, which is uniform in screen y.
     */
    private void respawn(Wave wave) {
        float inverseZ = (float) (1 / backZ + Math.random() * (1 / frontZ - 1 / backZ));
        wave.z = 1 / inverseZ;
        wave.baseX = (float) ((Math.random() - 0.5) * widthAtZ(wave.z));
        wave.phase = 0;
    }

    private void relayout() {
        for (int i = 0, n = waves.size(); i < n; i++) {
            layoutWave(waves.get(i));
        }
        updateWaveColors();
    }

    private void layoutWave(Wave wave) {
        float depthScale = frontZ / wave.z;
        TextureSprite sprite = wave.sprite;
        sprite.setScale(waveIdentityScale * depthScale);
        float shift = (float) (waveShiftXDiameter / 2 * Math.sin(wave.phase * Math.PI * 2)) * depthScale;
        sprite.setX(wave.baseX + shift - sprite.getWidth() * sprite.getScale() / 2);
        sprite.setY(projectY(wave.z));
    }

    private void updateWaveColors() {
        for (int i = 0, n = waves.size(); i < n; i++) {
            Wave wave = waves.get(i);
            ColorTransformUtil.INSTANCE.copy(ctVector, waveCt);
            // Alpha rises and falls once over the wave's life.
            waveCt[3] = ctVector[3] * amplitude * (float) Math.sin(wave.phase * Math.PI);
            wave.sprite.setColorTransform(waveCt);
        }
    }

    private void tick(long dt) {
        if (!isVisible() || periodMs <= 0) return;
        float dPhase = dt / periodMs;
        for (int i = 0, n = waves.size(); i < n; i++) {
            Wave wave = waves.get(i);
            wave.phase += dPhase;
            if (wave.phase >= 1) {
                respawn(wave);
            }
            layoutWave(wave);
        }
        updateWaveColors();
    }
}
