/*
 * Builds and tints an animated water surface for a landscape. On attach it creates the water
 * object, lets a subclass configure it, adds it to the container and then refreshes the waves, a
 * moon or sun glint wave sheet, the base color sheet and the sky reflection. Refreshes are
 * triggered by landscape changes to everything, weather or light, and by the sky model's change
 * event when "all" or "size" changed; that listener is added on attach and removed on detach.
 * Temperatures below -2 hide the waves and push the sheet toward the frozen color, and wind speed
 * picks the wave color and fades the reflection. Subclasses hook in through doInitWater,
 * doUpdateWaveSheet and doUpdateMoonWaveSheet.
 */
package yo.lib.gl.stage.landscape.parts;

import app.core.textures.CoreView;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import landscape.sky.classic.SkyDebugState;
import landscape.sky.classic.SkyModel;
import app.landscape.LandscapePart;

import app.texture.BaseTexture;
import base.core.render.SpriteRenderUtils;
import lib.android.util.PathUtils;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.strings.MathUtil;

import yo.lib.gl.effects.water.animated.AnimatedWater;
import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForSea;

public class AnimatedWaterPart extends LandscapePart {
    private static final int ICE_COLOR = 16777215;
    protected AnimatedWater myWater;
    private LibEventListener<LibEvent> onSkyChange;
    protected boolean myShowMoonWaves;
    /**
     * NaN makes the reflection use the midpoint of the front and back distances.
     */
    private float myReflectionDistance;
    private float myFrontDistance;
    private float myBackDistance;
    /**
     * Scratch point reused by updateMoonWaveSheet; each conversion overwrites it in place.
     */
    private PointF myTempPoint;
    private ColorInterpolator myWindToWaterColorInterpolator;

    public AnimatedWaterPart() {
        this((String)null, (String)null);
    }

    public AnimatedWaterPart(String name, String tag) {
        super(name, tag);
        this.onSkyChange = (LibEventListener<LibEvent>)(event) -> {
            this.handleSkyChange(event);
        };
        this.myShowMoonWaves = true;
        this.myReflectionDistance = Float.NaN;
        this.myFrontDistance = 0.0F;
        this.myBackDistance = 0.0F;
        this.myTempPoint = new PointF();
        this.myWindToWaterColorInterpolator = (ColorInterpolator)(new WindToWaterColorInterpolatorForSea());
    }

    private final void handleSkyChange(LibEvent e) {
        // The event must be a DataEvent carrying a SkyDebugState, or the casts throw.
        SkyDebugState delta = (SkyDebugState)((DataEvent)e).payload;
        if (delta.all || delta.size) {
            this.update();
        }

    }

    /**
     * The subclass wave-sheet hook runs first, then the glint sheet, then all color work.
     */
    private final void update() {
        this.doUpdateWaveSheet();
        this.updateMoonWaveSheet();
        this.updateLight();
    }

    private final void updateLight() {
        // The temperature can be NaN; every freezing check below then treats the water as
        // unfrozen.
        float c = this.context.getLocationRenderer().temperature.getValue();
        float windSpeed = this.context.getWindSpeed();
        float distance = this.getDistanceAverage();
        this.updateWavesLight(distance, c);
        this.updateSheetLight(c, windSpeed);
        this.updateReflectionLight(distance, c, windSpeed);
    }

    private final void updateMoonWaveSheet() {
        // Nothing happens when the water has no moon wave sheet or the view has no sky model.
        WaveSheet sheet = this.myWater.getMoonWaveSheet();
        if (sheet != null) {
            boolean visible = true;
            SkyModel model = this.getView().getSkyModel();
            if (model != null) {
                // The sun's point is used while the sun is above the horizon, and the model's
                // other scaled point otherwise.
                if (this.context.getAirModelInfo().sunMoonState.sun.elevation > 0.0) {
                    model.getScaledSunPoint(this.myTempPoint);
                } else {
                    model.getScaledPoint(this.myTempPoint);
                }

                // Source and destination are the same object, so the point is converted in place
                // to global coordinates.
                this.getStage().localToGlobal(this.myTempPoint, this.myTempPoint);
                float scaleSize = model.getSunGlowSize();
                // The occlusion probe uses a circle whose radius is half the glow size, converted
                // to screen units.
                float shinerScreenRadius = this.getStage().distanceLocalToGlobal(scaleSize / 2.0f);
                float ox = this.getView().findShinerOcclusion(this.myTempPoint.x, this.myTempPoint.y, shinerScreenRadius);
                // An occlusion result of exactly 0 hides the sheet and skips all further work.
                if (ox == 0.0F) {
                    sheet.setVisible(false);
                } else {
                    this.myWater.globalToLocal(this.myTempPoint, this.myTempPoint);
                    float mcx = this.myTempPoint.x;
                    // This check uses <= -2, while the wave and ice checks use < -2, so at exactly
                    // -2 only this sheet is hidden.
                    if (this.context.getLocationRenderer().temperature.getValue() <= -2.0f) {
                        visible = false;
                    }

                    String weatherType = this.context.getLocationRenderer().sky.clouds.getValue();
                    if (PathUtils.areEqual(weatherType, "mostlyCloudy") || PathUtils.areEqual(weatherType, "overcast")) {
                        visible = false;
                    }

                    sheet.setVisible(visible);
                    if (visible) {
                        // The sheet is centered horizontally on the light point after that point
                        // has been converted into the water's local space.
                        sheet.setX(mcx);
                        this.doUpdateMoonWaveSheet(sheet);
                        float[] ct = sheet.ctVector;
                        // Overwrites the sheet's color transform with a fixed color and notifies
                        // the sheet that its vector changed.
                        ColorTransform.setColor(ct, 16777215, 0);
                        sheet.ctVectorUpdated();
                    }
                }
            }
        }
    }

    private final void updateReflectionLight(float distance, float temperature, float windSpeed) {
        // For example, with front 100, back 300 and no reflection distance set, the sky is sampled
        // at 200.
        float reflectionDistance = Float.isNaN(this.myReflectionDistance) ? distance : this.myReflectionDistance;
        // Below -2, the alpha comes from a mapping whose two output ends are both 0.2. Otherwise
        // the absolute wind speed is mapped from the 4..10 range onto 1..0.
        float alpha = !Float.isNaN(temperature) && temperature < -2.0F ? MathUtil.mapRange(temperature, -10.0F, -2.0F, 0.2F, 0.2F) : MathUtil.mapRange(Math.abs(windSpeed), 4.0F, 10.0F, 1.0F, 0.0F);
        float[] ct = Stage.Companion.getInstance().getV();
        this.context.drawSkyAtDistance(ct, reflectionDistance);
        ColorTransform.setAlpha(ct, alpha);
        SpriteRenderUtils.applyColorTransform(this.myWater.getReflection(), ct);
    }

    private final void updateSheetLight(float temperature, float windSpeed) {
        float iceAlpha = 0.0F;
        if (!Float.isNaN(temperature) && temperature < -2.0F) {
            // The temperature is clamped to -10..-2 and scaled so that -10 or colder gives 1; for
            // example, -6 gives 1 - 4/8 = 0.5.
            iceAlpha = 1.0F - (Math.max(-10.0F, Math.min(-2.0F, temperature)) - (-10.0F)) / 8.0f;
        }

        float speedAbs = Math.abs(windSpeed);
        // The interpolator must return an Integer for this unboxing to succeed.
        int backWaveColor = (Integer)this.myWindToWaterColorInterpolator.get(speedAbs);
        if (iceAlpha != 0.0F) {
            int waveColorFrozen = 16777215;
            backWaveColor = ColorUtils.mixColor(backWaveColor, iceAlpha, waveColorFrozen);
        }

        // The wave color is multiplied by the sky color, so it darkens along with the sky.
        int b = this.context.sky.getColor();
        backWaveColor = ColorUtils.multiplyColor(backWaveColor, b);
        LandscapeContext landscapeContext = this.context;
        int backBaseColor = landscapeContext.airModel.mistColor;
        // While the wind effect is active, both the wave color and the base color are mixed toward
        // the frozen color by the wind intensity.
        if (landscapeContext.wind.isActive()) {
            float hot = this.context.wind.getIntensity();
            int waveColorFrozen = 16777215;
            backWaveColor = ColorUtils.mixColor(backWaveColor, hot, waveColorFrozen);
            backBaseColor = ColorUtils.mixColor(backBaseColor, hot, waveColorFrozen);
        }

        // Each edge mixes the wave color toward the mist-based color by the air alpha at its
        // distance, so the farther edge fades more into the mist.
        int frontBackColor = ColorUtils.mixColor(backWaveColor, this.context.airModel.distanceAirAlpha(this.myFrontDistance), backBaseColor);
        int backBackColor = ColorUtils.mixColor(backWaveColor, this.context.airModel.distanceAirAlpha(this.myBackDistance), backBaseColor);
        Quad colorSheet = this.myWater.getColorSheet();
        // Vertices 0 and 1 get the back color and vertices 2 and 3 get the front color.
        colorSheet.setVertexColor(0, backBackColor);
        colorSheet.setVertexColor(1, backBackColor);
        colorSheet.setVertexColor(2, frontBackColor);
        colorSheet.setVertexColor(3, frontBackColor);
    }

    private final void updateWavesLight(float distance, float temperature) {
        if (this.myWater.getWaveSheet() != null) {
            String weatherType = this.context.getLocationRenderer().sky.clouds.getValue();
            // The "ground" sky version is used only under overcast skies; every other cloud state
            // uses "snow".
            String version = PathUtils.areEqual(weatherType, "overcast") ? "ground" : "snow";
            this.context.drawSky(this.myWater.getWaveSheet().ctVector, distance, version);
            boolean visible = true;
            // Waves are hidden below -2 degrees, the same threshold used elsewhere for ice.
            if (!Float.isNaN(temperature) && temperature < -2.0F) {
                visible = false;
            }

            this.myWater.getWaveSheet().setVisible(visible);
            // A hidden sheet is not told that its vector changed.
            if (visible) {
                this.myWater.getWaveSheet().ctVectorUpdated();
            }
        }
    }

    /**
     * Only stores the values; colors change on the next update.
     */
    public void setDistanceRange(float front, float back) {
        this.myFrontDistance = front;
        this.myBackDistance = back;
    }

    /**
     * Pass NaN to fall back to the average distance.
     */
    public void setReflectionDistance(float distance) {
        this.myReflectionDistance = distance;
    }

    @Override
    protected void doStart() {
    }

    protected void doInitWater() {
    }

    /**
     * Copies the timing and perspective settings of the given sheet onto a new sheet that uses the
     * shared wave texture; the caller must add the result to the scene.
     */
    public WaveSheet createMoonWaveSheetFromSource(WaveSheet waves) {
        BaseTexture texture = (BaseTexture)CoreView.getThreadInstance().getCoreTexturesRepo().getWaveTexture().getTexture();
        WaveSheet moonWaves = new WaveSheet(texture);
        moonWaves.name = "moonWaves_mc";
        moonWaves.setWaveIdentityScale(waves.getWaveIdentityScale());
        moonWaves.periodMs = waves.periodMs;
        moonWaves.waveShiftXDiameter = waves.waveShiftXDiameter;
        moonWaves.setEyeY(waves.getEyeY());
        moonWaves.setFocalLength(waves.getFocalLength());
        moonWaves.setFrontZ(waves.getFrontZ());
        moonWaves.setBackZ(waves.getBackZ());
        moonWaves.setDensity(waves.getDensity());
        return moonWaves;
    }

    @Override
    protected void doDispose() {
    }

    @Override
    protected boolean doSpecialEvent(String event) {
        // Toggles water visibility; this is only valid while attached, because myWater is null
        // otherwise.
        if (PathUtils.areEqual(event, "waterSwitchVisible")) {
            this.myWater.setVisible(!this.myWater.isVisible());
            return true;
        } else {
            return false;
        }
    }

    protected void doUpdateWaveSheet() {
    }

    protected void doUpdateMoonWaveSheet(WaveSheet moonWaves) {
    }

    protected float getDistanceAverage() {
        float front = this.myFrontDistance;
        // Midpoint of the two distances; for example, front 100 and back 300 give 100 + 200/2 =
        // 200.
        return front + (this.myBackDistance - front) / 2.0f;
    }

    public AnimatedWater getWater() {
        return this.myWater;
    }

    protected boolean isNoWaveTemperature() {
        float c = this.context.getLocationRenderer().temperature.getValue();
        // This uses the same below -2 rule as the wave and sheet colors; a NaN temperature returns
        // false.
        return !Float.isNaN(c) && c < -2.0F;
    }

    @Override
    protected void doAttach() {
        // A new water object is created on each attach. doInitWater runs before it is added and
        // lit, so subclass setup is included in the first update.
        this.myWater = new AnimatedWater();
        this.myWater.name = "water_mc";
        this.doInitWater();
        this.getContainer().addChild(this.myWater);
        this.update();
        this.myWater.setPlay(this.isPlay());
        SkyModel model = this.getView().getSkyModel();
        if (model != null) {
            model.changeEvent.addListener(this.onSkyChange);
        }

    }

    @Override
    protected void doDetach() {
        // The water is disposed and nulled here, and the sky listener is removed after it, so
        // later sky events cannot reach update.
        this.getContainer().removeChild(this.myWater);
        this.myWater.dispose();
        this.myWater = null;
        SkyModel model = this.getView().getSkyModel();
        if (model != null) {
            model.changeEvent.removeListener(this.onSkyChange);
        }

    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.weatherChanged || delta.lightChanged) {
            this.update();
        }

    }

    @Override
    protected void doPlay(boolean play) {
        // This assumes the part is attached, since myWater is null otherwise.
        this.myWater.setPlay(play);
    }

    public void setShowMoonWaves(boolean value) {
        if (this.myShowMoonWaves != value) {
            this.myShowMoonWaves = value;
        }
    }

    public void setWindToWaterColorInterpolator(ColorInterpolator colorInterpolator) {
        this.myWindToWaterColorInterpolator = colorInterpolator;
    }
}
