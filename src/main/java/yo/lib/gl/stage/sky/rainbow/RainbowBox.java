/*
 * Draws a rainbow arc in the sky when the twilight sky, the weather, the temperature and a
 * per-hour random draw all allow it, and fades it in and out. doSkyChange and doContentVisible
 * refresh the cached thunderstorm flag and invalidate the layer, and doValidate then decides
 * visibility, creates the RainbowEffect on first need and calls setTargetVisibility.
 * setTargetVisibility subscribes onFadeTick to the timeline tick until fadeAlpha reaches 0 or 1.
 * updateRainbow multiplies fade, geometry, sun elevation, overcast and distant-air factors into
 * the effect's alpha and throws if the effect has not been created yet.
 */
package yo.lib.gl.stage.sky.rainbow;

import java.util.List;

import kotlin.random.Random;
import kotlin.random.RandomKt;

import app.weather.ForecastInterval;
import app.weather.Weather;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;
import landscape.sky.classic.SkyDebugState;
import landscape.sky.classic.SkyModel;
import app.core.textures.CoreView;

import app.texture.BaseTexture;

import rs.lib.gl.effect.RainbowEffect;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.solar.RiseSet;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;

import yo.lib.mp.model.location.LocationIdUtils;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;
import yo.lib.mp.model.location.weather.ForecastWeatherLoader;

public final class RainbowBox extends SkyChildLayer {
    public static final Companion Companion = new Companion();
    /**
     * At 0.001 per millisecond, a full fade between 0 and 1 takes 1000 ms of timeline delta.
     */
    private static final float FADE_ALPHA_SPEED_PER_MS = 0.001f;
    /**
     * The seeded float must fall below this, so roughly one in ten draws passes when every other
     * condition holds.
     */
    private static final float RAINBOW_CHANCE = 0.1f;
    /**
     * Fade progress, clamped to [0, 1] by onFadeTick; it is one factor of the final alpha.
     */
    private float fadeAlpha;
    private RainbowEffect rainbow;
    private boolean haveRainBetweenSunriseAndSunset;
    private Random randomGenerator;
    /**
     * Moment time of the last randomiseRainbow call; doValidate compares it against the current
     * time to decide when to re-randomise.
     */
    private long randomiseDate;
    /**
     * Vertical offset below the layer height, set by randomiseRainbow and applied in
     * updateRainbow.
     */
    private float modelY;
    /**
     * True while onFadeTick is registered on the timeline, so the listener is never added twice
     * and doDispose knows whether to remove it.
     */
    private boolean isFading;
    private boolean targetVisibility;
    /**
     * Starts at 1; randomiseRainbow lowers it to 0.2333855.
     */
    private float modelAlpha = 1.0f;

    private final LibEventListener<LibEvent> onFadeTick = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            // The fade advances by elapsed timeline time, e.g. a 16 ms tick moves fadeAlpha by
            // 0.016.
            long dt = getLandscapeContext().timeline.getDeltaMs();
            boolean done = false;
            if (targetVisibility) {
                fadeAlpha += dt * FADE_ALPHA_SPEED_PER_MS;
                if (fadeAlpha > 1) {
                    fadeAlpha = 1.0f;
                    done = true;
                }
            } else {
                fadeAlpha -= dt * FADE_ALPHA_SPEED_PER_MS;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                    done = true;
                    // hide when faded
                    RainbowEffect fadedRainbow = rainbow;
                    if (fadedRainbow == null) throw new IllegalStateException("Required value was null.");
                    fadedRainbow.setVisible(false);
                }
            }
            // Runs on every tick so the drawn alpha follows fadeAlpha, including the final clamped
            // value.
            updateRainbow();
            if (done) {
                isFading = false;
                // Inside the anonymous class, this is the onFadeTick listener itself, so the
                // subscription added in setTargetVisibility is removed.
                getLandscapeContext().timeline.tickEvent.remove(this);
            }
        }
    };

    public RainbowBox(SkyLayer skyLayer) {
        super(skyLayer);
    }

    /**
     * Returns true when live current weather is a thunderstorm; otherwise it scans loaded forecast
     * intervals from the sunrise index to the sunset index inclusive. An unloaded forecast gives
     * false.
     */
    private final boolean haveRainBetweenSunriseAndSunset() {
        LocationWeather stationComponents = getLandscapeContext().getLocation().weather;
        CurrentWeatherLoader weathet = stationComponents.current;
        if (getLandscapeContext().moment.isLive()) {
            if (weathet.isLoaded() && weathet.weather.isThunderstorm()) return true;
        }
        ForecastWeatherLoader updater = stationComponents.forecast;
        if (!updater.isLoaded()) {
            return false;
        }
        // Sunrise and sunset of the moment's day, already in the location's time zone.
        RiseSet sunAngles = getLandscapeContext().momentModel.day.getSunRiseSet();
        long sunriseMoment = sunAngles.getSunrise();
        long sunsetMoment = sunAngles.getSunset();
        List<ForecastInterval> intervals = updater.getIntervals();
        int i = 0;
        int n;
        i = updater.findIndex(sunriseMoment);
        // A sunrise before the first interval starts the scan at 0; if sunset is also not found, n
        // is -1 and the loop does not run.
        if (i == -1) i = 0;
        n = updater.findIndex(sunsetMoment);
        // Example: sunrise at index 2 and sunset at index 5 checks intervals 2, 3, 4 and 5.
        for(i = i; i < n + 1; i++) {
            if (intervals.get(i).getWeather().isThunderstorm()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a radius in [350, 550) and a horizontal offset in (-0.6, 0.6) of the layer width, then
     * derives the arc's end angles so they sit symmetrically about the top.
     */
    private final void randomiseRainbow(RainbowEffect rainbow) {
        float y = (float) (350 + Math.random() * 200);

        float xDev = (float) (Math.random() * 0.6);
        if (Math.random() < 0.5) xDev = -xDev;

        float fieldWidth = getWidth();
        rainbow.setRadius(y);
        // Example: y = 400 gives acos(201.9171 / 400) ≈ 1.0417, so a0 ≈ 0.5291 and the angles run
        // from about -2.6125 to -0.5291.
        float arc = (float) Math.acos((y - 198.0829f)/y);
        float a0 = (float) (Math.PI / 2 - arc);
        rainbow.setAngles(- Float.valueOf((float) Math.PI) + a0, -a0);
        rainbow.setWidth(120f);
        // Example: width 1000 and xDev -0.3 put the centre at 500 - 300 = 200.
        rainbow.setX(getWidth() / 2 + xDev * fieldWidth);
        modelY = y - 198.0829f + 0f;
        modelAlpha = 0.2333855f;
        updateRainbow();
    }

    /**
     * Does nothing if the target is unchanged. Turning on shows the effect at once so the fade-in
     * can be seen. If a fade is already running, it is left to onFadeTick, which reads the new
     * target on its next tick.
     */
    private final void setTargetVisibility(boolean targetVisibility) {
        if (this.targetVisibility == targetVisibility) return;
        this.targetVisibility = targetVisibility;
        if (targetVisibility) {
            RainbowEffect shownRainbow = rainbow;
            if (shownRainbow == null) throw new IllegalStateException("Required value was null.");
            shownRainbow.setVisible(true);
        }
        if (isFading) return;
        isFading = true;
        getLandscapeContext().timeline.tickEvent.add(onFadeTick);
        updateRainbow();
    }

    private final void updateHaveRainBetweenSunriseAndSunset() {
        haveRainBetweenSunriseAndSunset = haveRainBetweenSunriseAndSunset();
    }

    /**
     * The effect sits at layer height plus modelY. Its alpha is the product of five factors, so
     * any factor at 0 hides it. Sun elevation is mapped from 5–10 onto 0–1.
     */
    private final void updateRainbow() {
        RainbowEffect currentRainbow = rainbow;
        if (currentRainbow == null) throw new IllegalStateException("Required value was null.");
        currentRainbow.setY(getHeight() + modelY);
        double elevation = getLandscapeContext().getAirModelInfo().getSunMoonState().sun.elevation;
        float darknessAlpha = 1.0f - getLandscapeContext().getLocationRenderer().sky.getOvercastFactor();
        float cloudedSkyAlpha = 1.0f - getLandscapeContext().airModel.distanceAirAlpha(1500.0f);
        float zenithAlpha = MathUtil.mapRange((float) elevation, 5.0f, 10.0f, 0.0f, 1.0f);
        currentRainbow.setAlpha(fadeAlpha * modelAlpha * zenithAlpha * darknessAlpha * cloudedSkyAlpha);
    }

    @Override
    protected void doContentVisible(boolean b) {
        // Only becoming visible triggers work; the flag is recomputed because weather may have
        // changed while hidden.
        if (!b) return;
        updateHaveRainBetweenSunriseAndSunset();
        invalidate();
    }

    @Override
    protected void doDispose() {
        if (isFading) {
            isFading = false;
            getLandscapeContext().timeline.tickEvent.remove(onFadeTick);
        }
        super.doDispose();
    }

    @Override
    protected void doSkyChange(DeltaEvent skyChangeEvent) {
        SkyDebugState state = (SkyDebugState) skyChangeEvent.delta;
        // Deltas that are not a full change, a context change or a size change leave the layer
        // untouched.
        if (!state.all && state.contextDelta == null && !state.size) return;
        if (state.all) {
            LandscapeDelta delta = state.contextDelta;
            // The thunderstorm scan reruns only when a full change also carries a context delta
            // marked allChanged or weatherChanged.
            if ((delta != null && delta.allChanged) || (delta != null && delta.weatherChanged)) {
                updateHaveRainBetweenSunriseAndSunset();
            }
        }
        invalidate();
    }

    @Override
    protected void doValidate() {
        SkyModel skyModel = getSkyModel();
        LandscapeContext landscape = getLandscapeContext();
        Moment moment = landscape.moment;
        long time = moment.getTime();

        // Outside twilight, with hidden content or with day disabled, the rainbow is hidden
        // immediately, without a fade.
        boolean isVisible = skyModel.isTwilight() && isContentVisible() && landscape.isDayEnabled2();
        if (!isVisible) {
            RainbowEffect hiddenRainbow = rainbow;
            if (hiddenRainbow != null) {
                hiddenRainbow.setVisible(false);
                // Clearing the target directly lets the next visible pass's
                // setTargetVisibility(true) take effect instead of returning early.
                this.targetVisibility = false;
            }
            return;
        }
        long time0 = landscape.moment.getLocalTime();
        // Example: a local time of 7,200,000 ms gives hour 2. The seed depends only on location id
        // and hour, so the draw stays the same within an hour.
        long hours = time0 / 3600000L;
        String locationId = landscape.getLocation().getResolvedId();
        if (locationId == null) throw new IllegalStateException("Required value was null.");
        long longId = LocationIdUtils.toNumericId(locationId);
        if (!Clock.isInvalid(longId)) {
            // seeded from the location id and an hour count
            randomGenerator = RandomKt.Random((long) (1111151 * (longId + hours)));
            float rand = randomGenerator.nextFloat();
            Weather w = landscape.getLocationRenderer();
            float temperature = w.temperature.getValue();
            // Every condition must hold: weather available, temperature from 5 to 25 inclusive, a
            // thunderstorm between sunrise and sunset, day enabled, and the random draw below
            // RAINBOW_CHANCE.
            boolean isVisible2 = w.available && temperature >= 5.0f && temperature <= 25.0f && haveRainBetweenSunriseAndSunset && landscape.isDayEnabled2() && rand < RAINBOW_CHANCE;
            RainbowEffect thisRainbow = rainbow;
            // The effect is built only the first time a rainbow should show; until then rainbow
            // stays null and validation stops below.
            if (isVisible2 && thisRainbow == null) {
                name = "RainbowBox";
                BaseTexture atlas = (BaseTexture) CoreView.Companion.getInstance().getCoreTexturesRepo().getRainbowTexture().getTexture();
                thisRainbow = new RainbowEffect(atlas);
                rainbow = thisRainbow;
                addChild(thisRainbow);
            }
            if (thisRainbow == null) return;
            setTargetVisibility(isVisible2);
            // Once faded out and hidden, geometry and alpha are not refreshed.
            if (!thisRainbow.isVisible()) return;

            // Geometry is re-randomised on the first show, or after a time jump to a time other
            // than the recorded one.
            boolean dateChanged = Clock.isInvalid(randomiseDate) || (moment.isTimeJump() && randomiseDate != time);
            if (dateChanged) {
                randomiseDate = time;
                randomiseRainbow(thisRainbow);
            }
            updateRainbow();
        } else {
            throw new IllegalStateException(("Unexpected locationId, not a long, id=" + locationId).toString());
        }
    }

    public final boolean getHaveRainBetweenSunriseAndSunset() {
        return this.haveRainBetweenSunriseAndSunset;
    }

    public final void setHaveRainBetweenSunriseAndSunset(boolean b) {
        this.haveRainBetweenSunriseAndSunset = b;
    }

    /**
     * Re-randomises the geometry of the existing effect; throws if no rainbow has been created
     * yet.
     */
    public final void test() {
        RainbowEffect currentRainbow = rainbow;
        if (currentRainbow == null) throw new IllegalStateException("Required value was null.");
        randomiseRainbow(currentRainbow);
    }

    public static final class Companion {
        private Companion() {}
    }
}
