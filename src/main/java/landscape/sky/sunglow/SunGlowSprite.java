/*
 * Draws a tinted glow sprite at the sun's position during twilight, faded by mist. While on stage,
 * the sprite listens to the sky model's change event and reruns update on each change. update
 * first decides visibility from twilight, occlusion and overcast. It then sets the position and
 * the scale from the sun elevation, and builds a color transform from the elevation color, the
 * mist and the alpha. It places the glow in the view container's local coordinates but measures
 * occlusion in global ones.
 */
package landscape.sky.sunglow;

import app.landscape.LandscapeView;
import app.landscape.region.context.LandscapeContext;
import landscape.sky.classic.MistFactorCurve;
import landscape.sky.classic.ShinerSizeCurve;
import landscape.sky.classic.SkyModel;

import rs.lib.mp.color.HslUtil;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.MathUtil;

public final class SunGlowSprite extends DisplayObjectContainer {
    private final LandscapeView landscapeView;
    private TextureSprite glow;
    private final HslColor colorTint;
    private final PointF position;
    private final LibEventListener<Event> stageListener;
    private boolean visibleFlag;

    public SunGlowSprite(LandscapeView landscapeView) {
        this.landscapeView = landscapeView;
        // The glow texture is pivoted at its centre so setX and setY place its centre on the sun
        // point. It starts hidden until an update shows it.
        TextureSprite textureSprite = new TextureSprite(landscapeView.getYostage().getCoreTexturesRepo().getAtlasTask().getAtlas().getTextureRegion("glow"), false, 2, null);
        textureSprite.setPivotX(textureSprite.getWidth() / 2.0f);
        textureSprite.setPivotY(textureSprite.getHeight() / 2.0f);
        textureSprite.setVisible(false);
        addChild(textureSprite);
        this.glow = textureSprite;
        this.colorTint = new HslColor();
        this.position = new PointF();
        // The listener is added in doStageAdded and removed in doStageRemoved, so update runs only
        // while the sprite has a stage; update throws if it has none.
        this.stageListener = new LibEventListener<Event>() {

            @Override
            public void onEvent(Event event) {
                update();
            }
        };
        this.visibleFlag = true;
    }

    private final void update() {
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }

        LandscapeContext landscapeContext = this.landscapeView.getContext();
        LandscapeView landscapeView = this.landscapeView;

        SkyModel skyModel = landscapeView.getSkyModel();

        // The glow needs both twilight and a sky the view wants; otherwise it is hidden and
        // nothing else is computed.
        boolean isTwilight = skyModel.isTwilight();
        if (isTwilight) {
            isTwilight = landscapeView.getWantSky();
        }
        if (!isTwilight) {
            this.glow.setVisible(false);
            return;
        }


        // The sun point is taken to global coordinates for the occlusion query, then brought back
        // to local coordinates for placement, with position reused as scratch. The query radius is
        // half the scaled glow size, converted to a global distance.
        skyModel.getScaledSunPoint(this.position);
        DisplayObject container = landscapeView.getContainer();
        container.localToGlobal(this.position, this.position);
        float occlusionRadius = distanceLocalToGlobal(skyModel.getSunGlowSize() * skyModel.getScaleFactor() / 2.0f);
        // Occlusion is scaled by the overcast alpha, and any positive result counts as shining.
        float occlusion = landscapeView.findShinerOcclusion(this.position.x, this.position.y, occlusionRadius) * skyModel.getOvercastAlpha();
        boolean shining = occlusion > 0.0f;
        landscapeView.getContainer().globalToLocal(this.position, this.position);
        float glowX = this.position.x;
        float glowY = this.position.y;
        float overcastFactor = landscapeContext.getLocationRenderer().sky.getOvercastFactor();
        // Only an overcast factor of exactly 1 hides the glow outright; lower values dim it
        // further down.
        boolean fullyOvercast = overcastFactor == 1.0f;
        boolean glowVisible = !fullyOvercast ? shining : false;
        this.glow.setVisible(glowVisible);
        if (!glowVisible) {
            return;
        }
        float sunElevation = skyModel.getSunElevation();
        float fadeFactor = fadeFactor(occlusion);
        int mistColor = landscapeContext.airModel.distanceMistCover(4500.0f);
        // The mist alpha is the top byte of the mist color at distance 4500. An alpha of 180 maps
        // to a factor of 1 and 255 maps to 0, so 217.5 gives 0.5; with no mist (alpha 0) the
        // factor stays at 1.
        float alpha = (mistColor >> 24) & 255;
        float mistFactor = alpha > 0.0f ? MathUtil.map(alpha, 180.0f, 255.0f, 1.0f, 0.0f) : 1.0f;
        // Overcast is doubled and capped at 1 for the alpha term, so from overcast 0.5 upward that
        // term is 0. whiteAlpha 0 still leaves a factor of 0.1, and whiteAlpha 1 gives 1.0.
        float dimming = overcastFactor * 2.0f;
        float glowAlpha = MistFactorCurve.INSTANCE.get(sunElevation) * 0.8f * fadeFactor * mistFactor * (1.0f - kotlin.ranges.RangesKt.coerceAtMost(1.0f, dimming)) * (skyModel.getWhiteAlpha() * 0.9f + 0.1f);
        // The glow scale is the sky scale factor × the size curve × 15; for example, scale factor
        // 1 at elevation 0 gives 0.37 × 15 = 5.55 on both axes.
        float sizeFactor = ShinerSizeCurve.INSTANCE.get(sunElevation);
        this.glow.setScaleX(skyModel.getScaleFactor() * sizeFactor * 15.0f);
        this.glow.setScaleY(sizeFactor * skyModel.getScaleFactor() * 15.0f);
        this.glow.setX(glowX);
        this.glow.setY(glowY);
        // The elevation color is darkened in HSL by the same doubled overcast, so overcast 0.25
        // halves its lightness, and is then converted back to RGB for the tint.
        HslUtil.rgbToHsl(skyModel.getElevationColor(), this.colorTint);
        HslColor tint = this.colorTint;
        tint.setLightness(tint.getLightness() * (1.0f - dimming));
        int tintColor = HslUtil.hslToRgb(this.colorTint);
        // The stage's array v receives the tint, the mist color and the alpha before it is applied
        // as the glow's color transform.
        float[] v = stage.getV();
        ColorTransforms.setColorAndMist(v, tintColor, mistColor, glowAlpha);
        this.glow.setColorTransform(v);
    }

    @Override
    protected void doStageAdded() {
        this.landscapeView.getSkyModel().changeEvent.add(this.stageListener);
    }

    @Override
    protected void doStageRemoved() {
        this.landscapeView.getSkyModel().changeEvent.remove(this.stageListener);
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    @Override
    public void setVisible(boolean value) {
        // Forwards to the superclass only when the value changes. visibleFlag starts true, so an
        // initial setVisible(true) does nothing.
        if (this.visibleFlag == value) {
            return;
        }
        this.visibleFlag = value;
        super.setVisible(value);
    }

    // Occlusion above 0.7 counts as full; any non-zero result is kept at least at 0.4.
    private final float fadeFactor(float alpha) {
        // For example, occlusion 0.35 gives 0.5, 0.14 gives 0.2, which is raised to 0.4, 0 stays
        // 0, and 0.9 gives 1.
        float factor = alpha > 0.7d ? 1.0f : alpha / 0.7f;
        if (factor != 0.0f && factor < 0.4d) {
            return 0.4f;
        }
        return factor;
    }
}
