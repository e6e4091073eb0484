/*
 * Shows the sun during twilight. getSun creates the Sun from the sky atlas on first call, which
 * also names the layer. update positions the sun at the model's sun location and scales it by glow
 * size. It then scales the crown from the elevation curve, and updateLight applies one shared
 * colour transform to body and crown and sets their alphas.
 */
package yo.lib.gl.stage.sky.space;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import landscape.sky.classic.ShinerAlphaCurve;
import landscape.sky.classic.SkyDebugState;
import landscape.sky.classic.SkyModel;
import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;

import rs.lib.mp.Logger;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.color.ColorTransformUtils;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.sky.ClassicSky;

public final class SunBox extends SkyChildLayer {
    private final Lazy sunLazy;
    private final AlphaColor tempAlphaColor;
    private final PointF tempPoint;

    public SunBox(SkyLayer skyLayer) {
        super(skyLayer);

        final class SunFactory extends Lambda<Sun> implements Function0<Sun> {

            SunFactory(SkyLayer skyLayer) {
                super(0);
                this.sky = skyLayer;
            }

            @Override
            public final Sun invoke() {
                SunBox.this.name = "SunBox";
                return new Sun(((ClassicSky) SunFactory.this.sky).getAtlas());
            }


            final SkyLayer sky;
        }

        this.sunLazy = LazyKt.lazy(new SunFactory(skyLayer));
        this.tempAlphaColor = new AlphaColor();
        this.tempPoint = new PointF();
    }

    private final void update() {
        SkyModel model = getSkyModel();

        boolean isVisible = model.isTwilight();
        getSun().setVisible(isVisible);

        if (!isVisible) return;

        // When the model finds no sun location, the error is logged and a fixed point (100, 10) is
        // used so drawing can continue.
        PointF sunPoint = model.computeSunLocation(tempPoint);
        if (sunPoint == null) {
            Logger.logSevere("SunBox, skyModel.sunPoint not found, skyModel.width=" + model.getWidth2() + ", sunp=" + model.location.astro.getSunMoonState().sun);
            sunPoint = tempPoint;
            sunPoint.x = 100;
            sunPoint.y = 10;
        }

        getSun().setX(sunPoint.x);
        getSun().setY(sunPoint.y);
        // Example: a glow size of 33 gives scale 0.5; changes of 0.01 or less are not applied.
        float scale = model.getSunGlowSize() / 66.0f;
        if ((double) Math.abs(getSun().getScaleX() - scale) > 0.01) {
            getSun().setScaleX(scale);
            getSun().setScaleY(scale);
        }
        updateCrownScale();
        updateLight();
    }

    private final void updateCrownScale() {
         double it = this.getLandscapeContext().momentModel.astro.getSunMoonState().sun.elevation;
         DisplayObject crown = this.getSun().getCrown();
        // The curve value is scaled by 1.2, e.g. 0.5 gives a crown scale of 0.6.
        float scale = (Float) ShinerAlphaCurve.INSTANCE.get((float)it) * 0.6f * 2.0f;
        crown.setScaleX(scale);
        crown.setScaleY(scale);
    }

    private final void updateLight() {
        SkyModel model = getSkyModel();
        int varNotMain = model.getElevationColor();
        boolean isMain = false;

        // Returns without changing colours when the model has no sun location; this repeats the
        // lookup done in update.
        PointF sp = model.computeSunLocation(tempPoint);
        if (sp == null) {
            Logger.logSevere("getModel().getSunPointInsideStage() is null");
            return;
        }

        AlphaColor alphaColor = model.getRenderer().getAlphaColorOrThrow(sp.y, tempAlphaColor);
        // A zero tint alpha means no blended light colour; otherwise the tint is blended at the
        // overcast-adjusted alpha.
        isMain = alphaColor.alpha == 0.0f;
        int alphaColorVar =
                isMain
                ? 0
                : ColorMath.blend(alphaColor.color, SkyModel.Companion.computeOvercastAlpha(alphaColor.alpha));

        Stage stage = getStage();
        if (stage == null) throw new IllegalStateException("Required value was null.");
        float[] cf = stage.getVector0();
        // Both sprites share the transform filled into the stage's scratch vector, so they are
        // tinted identically.
        ColorTransformUtils.fillTransformDefault(cf, varNotMain, alphaColorVar);
        getSun().getBody().setColorTransform(cf);
        getSun().getCrown().setColorTransform(cf);

        // The body alpha maps whiteAlpha 0..1 onto 0.1..0.9, e.g. 0.5 gives 0.5, while the crown
        // takes whiteAlpha directly.
        getSun().getBody().setAlpha(model.getWhiteAlpha() * 0.8f + 0.1f);
        getSun().getCrown().setAlpha(model.getWhiteAlpha());
    }

    @Override
    protected void doContentVisible(boolean b) {
        if (!b) return;
        // The parent check keeps repeated visibility changes from adding the sun twice.
        if (getSun().parent == null) {
            addChild(getSun());
        }
        invalidate();
    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        SkyDebugState state = (SkyDebugState) e.delta;
        // Same filter as the rainbow: only full, context or size changes invalidate.
        if (!state.all && state.contextDelta == null && !state.size) return;
        invalidate();
    }

    @Override
    protected void doValidate() {
        update();
    }

    public final Sun getSun() {
        return (Sun) sunLazy.getValue();
    }
}
