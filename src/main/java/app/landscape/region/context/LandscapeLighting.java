/*
 * Derives the scene light color for a landscape context from sun and moon elevation, cloud cover,
 * precipitation and thunderstorm state. refresh recomputes the current color from the sun and moon
 * ramps. It sets the context state's lightChanged flag only when that color changes, and the
 * brightness and dark, night and light-on getters all read it. The ambient color is computed
 * lazily and cached until invalidate or resetComputed clears the flag. getSkyColor uses that
 * ambient color under overcast skies, and the precipitation type reshapes brightness values near
 * the top of their range.
 */
package app.landscape.region.context;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.weather.Weather;
import app.weather.forecast.PrecipitationData;
import app.landscape.thunder.color.AlphaRamp;
import app.landscape.thunder.color.FlashGlowRamp;
import app.landscape.thunder.color.SkyColorRamp;
import app.landscape.thunder.color.SkyRamp;

import rs.lib.mp.color.HsvUtil;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.color.HsvColor;
import rs.lib.mp.solar.SunMoonState;

public final class LandscapeLighting {
    private int ambientColor;
    private int sunColor;
    private float minLight;
    private final LandscapeContext context;
    private int currentColor;
    private final HsvColor colorHsv;
    private final Weather momentModel;
    private boolean computed;
    private int cachedAmbientColor;
    private static float baseFactor = 1.5f;
    private static float peakFactor = 4.5f;
    private static int baseColor = 16777215;
    private static float mediumFactor = 2.5f;
    private static float highFactor = 3.5f;
    private static int overcastColor = 8947848;
    private static int dayColor = 15263999;
    public static final Companion companion = new Companion(null);

    public LandscapeLighting(LandscapeContext landscapeContext) {
        this.context = landscapeContext;
        this.sunColor = 16777215;
        this.ambientColor = 16777215;
        // Stores the weather reference returned at construction, and every later read in this
        // class uses it.
        this.momentModel = landscapeContext.momentModel.getWeather();
        this.cachedAmbientColor = 16777215;
        this.colorHsv = new HsvColor();
        this.currentColor = 16777215;
    }

    public static final float getMediumFactor() {
        return mediumFactor;
    }

    public static final float getBaseFactor() {
        return baseFactor;
    }

    private final float adjustForWeather(float value) {
        PrecipitationData precipitationData = this.momentModel.sky.precipitation;
        // Without precipitation data the value passes through unchanged.
        if (!precipitationData.hasData()) {
            return value;
        }
        String type = precipitationData.type;
        float threshold = 0.8f;
        // snow and hail keep the full range above the threshold
        float limit = !"snow".equals(type) && !"hail".equals(type) ? 0.8f : 1.0f;
        if (value < threshold) {
            return value;
        }
        if (value > 1.0f) {
            return value;
        }
        // Values from 0.8 to 1.0 are remapped onto 0.8..limit. With rain, 0.9 becomes
        // (0.1*0.0)/0.2+0.8 = 0.8, so the top is flattened to 0.8; with snow, 0.9 stays 0.9.
        // Values below 0.8 or above 1.0 return unchanged.
        return (((value - threshold) * (limit - threshold)) / 0.19999999f) + threshold;
    }

    private final int computeTargetColor() {
        int targetColor = dayColor;
        float brightness = ColorUtil.getLuminance(this.sunColor);
        // Scales the day color, or the overcast color during a thunderstorm, by the sun color's
        // luminance after the precipitation adjustment. update blends toward this result by the
        // overcast factor.
        return ColorUtil.scale(this.context.getLocationRenderer().sky.thunderstorm.isActive() ? overcastColor : targetColor, adjustForWeather(brightness));
    }

    private final void update() {
        SunMoonState sunMoonState = this.context.getAirModelInfo().getSunMoonState();
        double sunElevation = sunMoonState.sun.elevation;
        // The ramp maps sun elevation to a color, whose HSV value is then raised to minLight if it
        // falls below it.
        int sunColorValue = (Integer) SkyColorRamp.instance.get((float) sunElevation);
        HsvUtil.rgbToHsv(sunColorValue, this.colorHsv);
        float value = this.colorHsv.getValue();
        float minLight = this.minLight;
        if (value < minLight) {
            this.colorHsv.setValue(minLight);
            sunColorValue = HsvUtil.hsvToRgb(this.colorHsv);
        }
        this.sunColor = sunColorValue;
        double moonElevation = sunMoonState.moon.elevation;
        this.ambientColor = (Integer) SkyRamp.instance.get((float) moonElevation);
        int color = this.sunColor;
        String cloudCover = this.momentModel.sky.clouds.getValue();
        // The moon's ramp color replaces the sun color only when the moon elevation is positive,
        // cloud cover reads clear or fair, and the moon color has the higher luminance.
        if (moonElevation > 0.0d && (Objects.equals(cloudCover, "clear") || Objects.equals(cloudCover, "fair"))) {
            float sunLuminance = ColorUtil.getLuminance(this.sunColor);
            if (ColorUtil.getLuminance(this.ambientColor) > sunLuminance) {
                color = this.ambientColor;
            }
        }
        float overcast = this.momentModel.sky.getOvercastFactor();
        // A zero overcast factor skips the blend; any other factor is the interpolation amount
        // toward computeTargetColor.
        if (overcast != 0.0f) {
            color = ColorUtil.interpolate(color, computeTargetColor(), overcast);
        }
        // Returning here means an unchanged color never raises lightChanged.
        if (this.currentColor == color) {
            return;
        }
        this.currentColor = color;
        this.context.getState().lightChanged = true;
    }

    public final float getCurrentBrightness() {
        return ColorUtil.getLuminance(this.currentColor);
    }

    public final float getLightIntensity() {
        return getCurrentBrightness();
    }

    public final int getAmbientColor() {
        return computeAmbientColor();
    }

    public final int getLevel() {
        return getCurrentColor();
    }

    public final int getColor() {
        return getCurrentColor();
    }

    public final int getCurrentColor() {
        return this.currentColor;
    }

    public final int computeAmbientColor() {
        // The flag is set before the computation, and the cached value stays until invalidate or
        // resetComputed; getAmbientColor and getSkyColor both read through here.
        if (this.computed) {
            return this.cachedAmbientColor;
        } else {
            this.computed = true;
        }
        double textureValue = this.context.getAirModelInfo().getSunMoonState().sun.elevation;
        float alpha = (Float) AlphaRamp.instance.get((float) textureValue);
        float adjustedAlpha = adjustForWeather(alpha);
        int colorWithBrightness = baseColor;
        int color;
        if (this.context.getLocationRenderer().sky.thunderstorm.isActive()) {
            // In a thunderstorm with sun elevation above 3, the scale factor is capped at 0.6; at
            // 3 or below, the adjusted alpha is used as is. With active wind, the color is mixed
            // with the constant 16777215 at min(1, intensity + 0.5), so intensity 0.3 gives 0.8.
            color = ColorUtil.scale(colorWithBrightness, textureValue > 3.0d ? Math.min(0.6f, adjustedAlpha) : adjustedAlpha);
            if (this.context.wind.isActive()) {
                color = ColorUtil.mix(color, Math.min(1.0f, this.context.wind.getIntensity() + 0.5f), 16777215);
            }
        } else {
            color = ColorUtil.scale(colorWithBrightness, adjustedAlpha);
        }
        this.cachedAmbientColor = color;
        return color;
    }

    public final int getSkyColor() {
        if (this.momentModel.sky.isOvercast()) {
            // Under an overcast sky, a fixed tint chosen by thunderstorm state is multiplied by
            // the cached ambient color. Otherwise the glow ramp maps sun elevation straight to the
            // sky color.
            int rgbValue = this.context.getLocationRenderer().sky.thunderstorm.isActive() ? 10729932 : 12375531;
            int rgb00 = computeAmbientColor();
            return ColorUtil.multiply(rgbValue, rgb00);
        }
        SunMoonState sunMoonState = this.context.getAirModelInfo().getSunMoonState();
        double tintValue = sunMoonState.sun.elevation;
        return (Integer) FlashGlowRamp.instance.get((float) tintValue);
    }

    public final boolean isDark() {
        // Dark means the current color's luminance is under 0.5; isNight, isLightOn and isEnabled
        // all reduce to this test.
        return ColorUtil.getLuminance(this.currentColor) < 0.5d;
    }

    public final boolean isNight() {
        return isDark();
    }

    public final boolean isEnabled() {
        return isLightOn();
    }

    public final boolean isLightOn() {
        return isDark();
    }

    /**
     * Clears the ambient cache and also marks light as changed, even if the next update gives the
     * same color. resetComputed, by contrast, only clears the cache.
     */
    public final void invalidate() {
        this.computed = false;
        this.context.getState().lightChanged = true;
    }

    public final void refresh() {
        update();
    }

    public final void release() {
    }

    public final void resetComputed() {
        this.computed = false;
    }

    public static final class Companion {
        private Companion() {
        }

        public final float getMediumFactor() {
            return LandscapeLighting.getMediumFactor();
        }

        public final float getBaseFactor() {
            return LandscapeLighting.getBaseFactor();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
