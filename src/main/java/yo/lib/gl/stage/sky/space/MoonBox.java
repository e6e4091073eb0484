/*
 * Places and tints the moon sprite from the sky model. getMoon creates the Moon from the sky atlas
 * on first call through moonLazy. doContentVisible adds it and invalidates, doSkyChange
 * invalidates on full or context changes, and doValidate runs update. update hides the moon in
 * full day; otherwise it derives alpha from sky luminance and then sets position, scale, phase,
 * rotation and a colour transform.
 */
package yo.lib.gl.stage.sky.space;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import sky.layer.SkyChildLayer;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.color.ColorTransformUtils;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.DeltaEvent;

import landscape.sky.classic.SkyDebugState;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.mp.model.location.LocationInfo;

/**
 * Sky layer that draws the moon at the moon position, fading it out as the sky gets brighter.
 */
public final class MoonBox extends SkyChildLayer {
    public static final Companion Companion = new Companion();
    /**
     * Below this luminance the moon is fully opaque; from INVISIBLE_SKY_LUMINANCE upward it is
     * hidden. The 0.55 in computeMoonAlpha is the gap between the two.
     */
    private static final float FULL_VISIBLE_SKY_LUMINANCE = 0.05f;
    private static final float INVISIBLE_SKY_LUMINANCE = 0.6f;
    private float moonAlpha;
    private final Lazy moonLazy;
    private final AlphaColor alphaColor;
    private final PointF tempPoint;

    public MoonBox(ClassicSky sky) {
        super(sky);

        final class MoonFactory extends Lambda<Moon> implements Function0<Moon> {
            MoonFactory() {
                super(0);
            }

            @Override
            public final Moon invoke() {
                return new Moon(((ClassicSky) MoonBox.this.sky).getAtlas());
            }
        }

        this.moonLazy = LazyKt.lazy(new MoonFactory());
        this.alphaColor = new AlphaColor();
        this.tempPoint = new PointF();
        name = "moonBox";
    }


    /**
     * Linear fade between the thresholds, e.g. luminance 0.325 gives 1 - 0.275 / 0.55 = 0.5.
     */
    private final float computeMoonAlpha() {
        float elevationAngle = getSkyModel().getSunElevationAngle();
        float y = getSkyModel().elevationToY(elevationAngle);
        float luminance = ColorMath.saturate(getSkyModel().getColorForAlpha(y));
        if (luminance < FULL_VISIBLE_SKY_LUMINANCE) return 1.0f;
        if (luminance >= INVISIBLE_SKY_LUMINANCE) {
            return 0.0f;
        }
        return 1 - (luminance - FULL_VISIBLE_SKY_LUMINANCE) / 0.55f;
    }

    private final void update() {
        boolean dayLight = getSkyModel().isFullDay();
        if (dayLight) {
            // Always hides the moon here; moonAlpha keeps its previous value.
            getMoon().setVisible(!dayLight);
            return;
        }

        float alpha = computeMoonAlpha();
        this.moonAlpha = alpha;
        boolean visible = alpha > 0.0f;
        getMoon().setVisible(visible);
        if (!visible) return;

        getSkyModel().getSunPoint(tempPoint);
        getMoon().setX(tempPoint.x);
        getMoon().setY(tempPoint.y);
        // Scale changes of 0.005 or less leave the current scale untouched.
        float scale = getSkyModel().getSunSizeScale() / 64.0f;
        if (Math.abs(getMoon().getScaleX() - scale) > 0.005) {
            getMoon().setScaleX(scale);
            getMoon().setScaleY(scale);
        }
        getMoon().setDarkSideColor(getSkyModel().getSunColor());
        // The moon takes its lit fraction (1 full), the model gives the phase (0.5 full).
        getMoon().setPhase((float) ((1 - Math.cos(2 * Math.PI * getLandscapeContext().getAirModelInfo().getSunMoonState().moonPhase)) / 2));
        LocationInfo info = getSkyModel().location.location.getInfo();
        if (info == null) throw new IllegalStateException("Required value was null.");
        boolean southernHemisphere = info.getGeoPoint().getLatitude() < 0.0D;
        // SunMoonState has no sky rotation, so the moon shadow keeps the upright default.
        double skyRotation = -0.0;
        // With zero sky rotation, da is -90 degrees, giving a shadow rotation of -π/2 radians.
        float da = (float)(skyRotation - 90.0);
        // South of the equator the moon is turned by π radians.
        getMoon().setRotation(southernHemisphere ? (float) Math.PI : 0.0f);
        getMoon().setShadowRotation((float) (da * Math.PI / 180));
        AlphaColor tintColor = this.getSkyModel().getRenderer().getAlphaColorOrThrow(this.getMoon().getY(), alphaColor);
        float tintAlpha = tintColor.alpha;
        // A non-positive tint alpha gives no light colour instead of a blend.
        float blendAlpha = tintAlpha > 0.0D ? tintAlpha : 0.0f;
        int lightColor;
        if (blendAlpha == 0.0f) {
            lightColor = 0;
        } else {
            lightColor = ColorMath.blend(tintColor.color, blendAlpha);
        }
        Stage stage = this.getStage();
        if (stage == null) throw new IllegalStateException("Required value was null.");
        // The stage's scratch vector is filled and handed to the body, so the layer must be on a
        // stage here or this throws.
        float[] cf = stage.getVector0();
        ColorTransformUtils.fillTransform(cf, 16777215, lightColor, this.moonAlpha);
        this.getMoon().getBody().setColorTransform(cf);
    }

    @Override
    protected void doContentVisible(boolean b) {
        if (!b) return;
        addChild(getMoon());
        invalidate();
    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        SkyDebugState state = (SkyDebugState) e.delta;
        if (!state.all && state.contextDelta == null) return;
        invalidate();
    }

    @Override
    protected void doValidate() {
        update();
    }

    /**
     * The first call builds the Moon; later calls return the same instance.
     */
    public final Moon getMoon() {
        return (Moon)moonLazy.getValue();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
