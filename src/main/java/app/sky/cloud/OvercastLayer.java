/*
 * Draws the overcast cloud cover of the sky: a CloudSheet child tinted by sky and light colors,
 * plus a fill quad painted below the layer's height down to the sky model's bottom. Sky change
 * events and becoming visible call update, which reads the weather's overcast factor, shows or
 * hides the sheet and requests validation. doValidate then sizes and offsets the sheet from the
 * camera, clamps the ambient light's lightness, sets gradient and layer colors, and rewrites the
 * sheet's cover gradient only when the air color or distance alpha has changed since the last
 * pass.
 */
package app.sky.cloud;

import rs.lib.mp.event.DeltaEvent;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.random.Random;

import app.landscape.region.context.LandscapeDelta;
import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;
import landscape.sky.classic.SkyDebugState;
import landscape.sky.classic.SkyModel;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.color.HslUtil;
import rs.lib.mp.color.gradient.GradientPoint;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Texture;
import rs.lib.mp.event.DataEvent;

public final class OvercastLayer extends SkyChildLayer {
    /**
     * Cache of the last air distance alpha and color written into the cover gradient; both start
     * at zero.
     */
    private float lastDistanceAlpha;
    private int lastColor;
    /**
     * Filled from the sky model's day and night colors in doValidate; still zero when the
     * constructor passes them to the sheet.
     */
    private int modelTopIndex;
    private int modelBottomIndex;
    private float overcastAlpha = 1.0f;
    private final CloudSheet2 sheet;
    private final HslColor tint;
    private final Quad fillRect;

    public OvercastLayer(SkyLayer skyLayer, Texture texture) {
        super(skyLayer);
        Intrinsics.checkNotNullParameter(skyLayer, "sky");
        Intrinsics.checkNotNullParameter(texture, "overcastTexture");
        CloudSheet2 overcastSheet = new CloudSheet(texture);
        this.sheet = overcastSheet;
        this.fillRect = new Quad();
        this.tint = new HslColor();
        overcastSheet.setGradientAlphaDefault(this.modelTopIndex);
        overcastSheet.setLayerAlphaDefault(this.modelBottomIndex);
        overcastSheet.assignCoverGradient(overcastSheet.createCoverGradient());
        overcastSheet.setVisible(false);
        overcastSheet.setPlay(false);
        addChild(overcastSheet);
    }

    /**
     * Moves layer 0 by 1.5 times the camera position and layer 1 the opposite way, farther.
     * Example with camera (10, 5): layer 0 gets (15, 7.5); layer 1 gets (-90, -15), or (-45,
     * -26.25) when the weather clouds are mostlyCloudy.
     */
    private final void updateSheetOffset(float cameraX, float cameraY) {
        float offsetX = 1.5f * cameraX;
        float offsetY = 1.5f * cameraY;
        this.sheet.setLayerOffset(0, offsetX, offsetY);
        boolean mostlyCloudy = Intrinsics.areEqual(getLandscapeContext().weatherController.getWeather().sky.clouds.getValue(), "mostlyCloudy");
        float factorY = 2.0f;
        float farOffsetX = 6.0f * offsetX;
        if (mostlyCloudy) {
            factorY = 3.5f;
            farOffsetX = offsetX * 3.0f;
        }
        this.sheet.setLayerOffset(1, -farOffsetX, -(offsetY * factorY));
    }

    /**
     * Zero overcast hides the sheet and passes false for the fill quad instead of scheduling a
     * validation.
     */
    private final void update() {
        this.overcastAlpha = getLandscapeContext().weatherController.getWeather().sky.getOvercastFactor();
        boolean hasOvercast = this.overcastAlpha != 0.0f;
        this.sheet.setVisible(isVisible() && hasOvercast);
        if (hasOvercast) {
            invalidate();
        } else {
            DisplayObjectUtil.nestChildWithDefault(this, this.fillRect, false, 0, 8, null);
        }
    }

    @Override
    protected void doContentPlay(boolean play) {
        this.sheet.setPlay(play);
    }

    @Override
    protected void doContentVisible(boolean visible) {
        if (!visible) {
            return;
        }
        update();
    }

    /**
     * Ignored while content is hidden; refreshes only for full changes or weather or light changes
     * in the landscape delta.
     */
    @Override
    protected void doSkyChange(DeltaEvent event) {
        Intrinsics.checkNotNullParameter(event, "e");
        if (!isContentVisible()) {
            return;
        }
        SkyDebugState skyDebugState = (SkyDebugState) event.delta;
        LandscapeDelta landscapeDelta = skyDebugState.contextDelta;
        if (skyDebugState.all || (landscapeDelta != null && (landscapeDelta.allChanged || landscapeDelta.weatherChanged || landscapeDelta.lightChanged))) {
            update();
        }
    }

    @Override
    protected void doValidate() {
        // The fill quad is shown only with a visible sheet and a defined sky bottom; a NaN bottom
        // leaves it out.
        boolean showFill = this.sheet.isVisible() && !Float.isNaN(getSkyModel().getBottomY());
        DisplayObjectUtil.nestChildWithDefault(this, this.fillRect, showFill, 0, 8, null);
        if (showFill) {
            float bottomY = getSkyModel().getBottomY();
            float horizonY = getSkyModel().getHorizonY();
            float scale = getSkyModel().getScale();
            // The cast truncates toward zero: bottom 120, horizon 100, scale 1.5 gives 30 pixels.
            // A negative result is reported and the quad keeps its previous geometry.
            float extraHeight = (int) ((bottomY - horizonY) * scale);
            if (extraHeight < 0) {
                CrashReporter.Companion.logException(new IllegalStateException("extraHeight < 0"));
            } else {
                this.fillRect.setColor(getLandscapeContext().air.color);
                this.fillRect.setX(0.0f);
                this.fillRect.setY(MathKt.roundToInt(getHeight()));
                this.fillRect.setWidth(getWidth());
                this.fillRect.setHeight(extraHeight);
            }
        }
        if (!this.sheet.isVisible()) {
            return;
        }
        SkyModel skyModel = this.sky.getModel();
        this.modelTopIndex = skyModel.getDayColor();
        this.modelBottomIndex = skyModel.getNightColor();
        // One extra pixel in each direction, so a width of 800.4 becomes 801.
        this.sheet.setSize((int) (getWidth() + 1.0f), (int) (getHeight() + 1.0f));
        float cameraX = getLandscapeContext().getCameraX();
        // A NaN camera position is treated as 0, giving zero offsets.
        if (Float.isNaN(cameraX)) {
            cameraX = 0.0f;
        }
        updateSheetOffset(cameraX, 0.5f * cameraX);
        int lightColor = getLandscapeContext().light.getAmbientColor();
        // Example: a white alpha of 0.5 gives an upper lightness bound of 0.9; sunFactor is the
        // lower bound. The HSL round trip is skipped when the bounds are 0 and 1.
        float whiteAlpha = (skyModel.getWhiteAlpha() * 0.2f) + 0.8f;
        float sunFactor = skyModel.getSunFactor();
        // Clamp the light's lightness between the sun factor and the white alpha
        if (sunFactor != 0.0f || whiteAlpha != 1.0f) {
            HslUtil.rgbToHsl(lightColor, this.tint);
            if (this.tint.getLightness() < sunFactor) {
                this.tint.setLightness(sunFactor);
            }
            if (this.tint.getLightness() > whiteAlpha) {
                this.tint.setLightness(whiteAlpha);
            }
            lightColor = HslUtil.hslToRgb(this.tint);
        }
        int topColor = ColorUtil.multiply(this.modelTopIndex, lightColor);
        int bottomColor = ColorUtil.multiply(this.modelBottomIndex, lightColor);
        // Overcast factor clamped to 0..1; at 0.5 the gradient alpha is 0.45 and the layer alpha
        // 0.5.
        float min = Math.min(1.0f, Math.max(0.0f, this.overcastAlpha));
        this.sheet.setGradientAlpha(topColor, 0.9f * min);
        this.sheet.setLayerAlpha(bottomColor, min * 1.0f);
        ArrayList<GradientPoint> cg = this.sheet.getCoverGradient();
        int color = getLandscapeContext().air.color;
        float distanceAirAlpha = getLandscapeContext().air.distanceAirAlpha(500.0f);
        // Returns early when the distance alpha moved by no more than 0.01 and the air color is
        // unchanged, so the sheet is not rebuilt on every validation.
        if (!(Math.abs(this.lastDistanceAlpha - distanceAirAlpha) > 0.01f) && this.lastColor == color) {
            return;
        }
        this.lastDistanceAlpha = distanceAirAlpha;
        this.lastColor = color;
        // Needs at least two stops in the cover gradient: the first gets the air color at distance
        // alpha and offset 204, the second is opaque at 255.
        GradientPoint firstStop = cg.get(0);
        Intrinsics.checkNotNullExpressionValue(firstStop, "cg[0]");
        firstStop.setColor(color);
        firstStop.setOffset(204.0f);
        firstStop.setAlpha(distanceAirAlpha);
        GradientPoint secondStop = cg.get(1);
        Intrinsics.checkNotNullExpressionValue(secondStop, "cg[1]");
        secondStop.setColor(color);
        secondStop.setOffset(255.0f);
        secondStop.setAlpha(1.0f);
        // Edits to the stops are applied only after the sheet validates again.
        this.sheet.markInvalid();
    }
}
