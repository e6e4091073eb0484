/*
 * Builds one ClassicCloudField with the "cloud" texture prefix and five textures, and advances it
 * from the landscape ticker through a CloudTickListener that is added in the constructor and
 * removed in doDispose. Sky changes call applyWeather, which turns the primary and secondary
 * clouds modes into densities, insets and a blend alpha via templates. Validation lays out the
 * field, then sets its speed, light and play state.
 */
package app.sky.cloud.drift;

import rs.lib.mp.event.DeltaEvent;
import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import app.weather.forecast.Conditions;
import app.landscape.region.context.LandscapeDelta;
import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;
import landscape.sky.classic.SkyDebugState;
import rs.lib.mp.Flags;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.event.DataEvent;

/**
 * Sky layer that feeds a [ClassicCloudField] from the current weather and moves it on every tick.
 * */
public final class CloudSky extends SkyChildLayer {
    private final ClassicCloudField cloudField;
    private int cloudCount;
    private String texturePrefix;
    private final CloudsController cloudAnimator;
    /**
     * Multiplier on the speed computed in doValidate, 1 by default.
     */
    private float speedFactor;

    /**
     * Buffer reused for each gradient sample in updateLight.
     */
    private final AlphaColor sampledColor;
    private final Lazy templates;
    private final CloudTickListener tickListener;

    public CloudSky(SkyLayer sky, TextureAtlas atlas) {
        super(sky);
        cloudCount = 5;
        texturePrefix = "cloud";

        cloudField = new ClassicCloudField(atlas, texturePrefix, cloudCount);

        cloudAnimator = new CloudsController(this);
        speedFactor = 1.0F;
        sampledColor = new AlphaColor();
        this.templates = LazyKt.lazy(CloudTemplatesFactory.INSTANCE);
        tickListener = new CloudTickListener(sky, this);

        // A scale of 4000 over depths 2000 to 4500 gives cloud scales from 2 down to about 0.89.
        cloudField.setPseudoZScale(1.0F, 4000.0F);
        cloudField.setPseudoZRange(CloudConstants.getRange());

        this.addChild(cloudField);
        sky.getModel().context.ticker.onTick.add(tickListener);
    }

    /**
     * @return CloudTemplate(inset, density) for the clouds mode
     * */
    private CloudTemplate getTemplate(String name) {
        CloudTemplate template = getTemplates().get(name);
        if (template == null) {
            throw new RuntimeException("clouds template not found, cloudsMode=\"" + name + "\"");
        }
        return template;
    }

    /**
     * @return templates by clouds mode, created on first use
     * */
    private HashMap<String, CloudTemplate> getTemplates() {
        return (HashMap)this.templates.getValue();
    }

    private void applyWeather() {
        Conditions cloudDescription = getLandscapeContext().getWeather().sky;
        String cloudMode = cloudDescription.clouds.getValue();
        String cloudModeSecondary = cloudDescription.cloudsSecondary.getValue();

        // A mode yields clouds only when it is non-null and neither clear nor overcast; otherwise
        // density and inset are 0, so its count is 0. getTemplate throws for an unknown mode name.
        boolean mode1Active = cloudMode != null && !Intrinsics.areEqual(cloudMode, "clear") && !Intrinsics.areEqual(cloudMode, "overcast");
        boolean mode2Active;
        float density;
        float insetBottom;
        float insetTop;
        if (mode1Active) {
            if (cloudMode == null) {
                throw new IllegalStateException("Required value was null.");
            }

            CloudTemplate tpl = this.getTemplate(cloudMode);
            density = tpl.getDensity();
            insetBottom = tpl.getInset();
        } else {
            insetBottom = 0.0F;
            density = 0.0F;
        }

        cloudField.setBottomInset(insetBottom);
        cloudField.setDensity(density);
        mode2Active = cloudModeSecondary != null && !Intrinsics.areEqual(cloudModeSecondary, "clear") && !Intrinsics.areEqual(cloudModeSecondary, "overcast");
        float densitySecondary;
        if (mode2Active) {
            if (cloudModeSecondary == null) {
                throw new IllegalStateException("Required value was null.");
            }

            CloudTemplate tpl = this.getTemplate(cloudModeSecondary);
            densitySecondary = tpl.getDensity();
            insetTop = tpl.getInset();
        } else {
            insetTop = 0.0F;
            densitySecondary = 0.0F;
        }

        cloudField.setTopInset(insetTop);
        cloudField.setSecondaryDensity(densitySecondary);
        // Equal modes, both null included, give alpha 0; e.g. "fair" then "mostlyCloudy" with
        // factor 0.4 gives 0.4 on the extra secondary clouds.
        float cloudAlpha = 0.0F;
        // Different primary and secondary modes are blended by the cloud factor
        if (!Intrinsics.areEqual(cloudMode, cloudModeSecondary)) {
            cloudAlpha = cloudDescription.getCloudFactor();
        }

        cloudField.setCloudAlpha(cloudAlpha);
        cloudField.apply();
        // Visibility 0 gives 0.2 and visibility 1 gives 1.
        cloudField.setAlpha(getSkyModel().getVisibility() * 0.8F + 0.2F);
    }

    private void updatePlayState() {
        boolean play = isContentPlay();
        cloudField.setPlay(play);
        cloudAnimator.setActive(play);
    }

    private void updateLight() {
        int lightLevel = getLandscapeContext().light.getLevel();
        float sampleY = getHeight() / 2;
        AlphaColor sampledColor = getSkyModel().getGradient().getColorAt(sampleY, this.sampledColor);
        // A fully transparent sample passes 0 as the color; applyLight writes into the field's
        // array, and invalidateColorTransform has the field push it to clouds when it next
        // validates.
        int sampleColor = sampledColor.alpha == 0.0F ? 0 : ColorUtil.applyAlpha(sampledColor.color, sampledColor.alpha);
        ColorTransformUtil.applyLight(cloudField.getColorTransform2(), lightLevel, sampleColor);
        cloudField.invalidateColorTransform();
    }

    public final CloudsController getCloudAnimator() {
        return this.cloudAnimator;
    }

    public final ClassicCloudField getCloudField() {
        return this.cloudField;
    }

    @Override
    protected void doContentPlay(boolean value) {
        updatePlayState();
    }

    @Override
    protected void doDispose() {
        cloudAnimator.dispose();
        sky.getModel().context.ticker.onTick.remove(tickListener);
        super.doDispose();
    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        SkyDebugState state = (SkyDebugState) e.delta;
        LandscapeDelta delta = state.contextDelta;
        // Weather is reread on any context delta or full change, but the layer is invalidated only
        // for a full, all or weather change, or a light change while the field is visible.
        if (delta != null || state.all) {
            applyWeather();
        }

        if (state.all) {
            invalidate();
        } else if (delta != null) {
            if (!delta.allChanged && !delta.weatherChanged) {
                if (delta.lightChanged && cloudField.isVisible()) {
                    invalidate();
                }
            } else {
                invalidate();
            }
        }
    }

    /**
     * Lays out the cloud field and passes speed, light and play state to it.
     * */
    @Override
    protected void doValidate() {
        cloudField.setX(getX());
        cloudField.setY(0.0F);
        cloudField.setSize(getWidth(), getHeight());
        float skyRotationDurationFactor = getLandscapeContext().getSpeedFactor();
        // Example: speed factor 1, speedFactor 1 and Flags.scale 2 give 1, replacing the field's
        // default of -12.
        float speed = skyRotationDurationFactor * 2 * this.speedFactor / Flags.scale;

        cloudField.setSpeed(speed);
        updateLight();
        updatePlayState();
    }

    @Override
    public boolean isContentVisible() {
        return super.isContentVisible();
    }

    @Override
    protected void setContentVisible(boolean value) {
        // Repeating the current value returns early; becoming visible rereads the weather.
        if (this.isContentVisible() == value) {
            return;
        }
        super.setContentVisible(value);

        if (value) {
            applyWeather();
        }
    }
}
