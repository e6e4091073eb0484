/*
 * Holds the layout and change state of a classic sky, and derives sky colours and sun screen
 * positions from the moment model's astro and weather data. Setters and the context delta listener
 * record what changed through getState(), which lazily creates a SkyDebugState and invalidates a
 * Validator built around validateRunnable. That runnable sends the gathered state on changeEvent
 * and then clears it, so the next change starts a new state. Colours come from SkyRampDefaults,
 * chosen by sun elevation and blended with the mist cover's colours, and are cached in
 * cachedColors until the listener clears them. The init block sets the sun angle range and
 * registers the listener, and dispose() removes it.
 */
package landscape.sky.classic

import app.landscape.region.context.LandscapeContext
import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.Flags
import rs.lib.mp.LibRunnable
import rs.lib.mp.Logger
import rs.lib.mp.animator.ObjectAnimator
import rs.lib.mp.animator.PropertyAccessor
import rs.lib.mp.display.PointF
import rs.lib.mp.time.Clock
import rs.lib.mp.time.Moment
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.color.gradient.GradientPoint
import rs.lib.mp.color.gradient.GradientUtils
import rs.lib.mp.solar.SolarCalculator
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.moment.MomentModel
import rs.lib.mp.validation.Validator
import java.util.ArrayList
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class SkyModel(val landscapeContext: LandscapeContext) {
    // The sky layers also reach the context under this name.
    @JvmField
    val context: LandscapeContext = landscapeContext
    @JvmField
    val changeEvent = EventFlow<DeltaEvent>()
    /**
     * Stays -1 until setSize accepts a value. Because setSize rejects NaN or non-positive widths,
     * any width it stores is positive.
     */
    var width = -1f
        private set
    var height = -1f
        private set
    var x = 0f
        private set
    var y = 0f
        private set
    private var contentWidth = Float.NaN
    /**
     * Stays NaN until setHorizonOffset is called, so getHorizonOffset, getBottomY and
     * getSkyColorForElevation return NaN before then.
     */
    private var horizonOffset = Float.NaN
    var enabled = true
    private var whiteAlpha = 1f
    /**
     * Animates whiteAlpha through WhiteAlphaProperty, so every animated step goes through
     * setWhiteAlpha and flags the change.
     */
    val whiteAlphaAnimator: ObjectAnimator = ObjectAnimator.factory.create(this, WhiteAlphaProperty())
    @JvmField
    var location: MomentModel = landscapeContext.momentModel
    /**
     * NaN means there is no override, and computeSunX then spreads the full 360° of azimuth across
     * the whole width.
     */
    private var sunAzimuthOverride = Float.NaN

    class WhiteAlphaProperty : PropertyAccessor<SkyModel, Float>("whiteAlpha") {
        override fun getValue(ob: SkyModel): Float {
            return ob.getWhiteAlpha()
        }

        override fun setValue(ob: SkyModel, value: Float) {
            ob.setWhiteAlpha(value)
        }
    }
    private val gradientCache = SkyRampDefaults()
    private var scaleFactor = 1f

    private var visible = true

    private var dayColor = 0xe0e0e0
    private var nightColor = 0x9daab2
    private var overcastAlpha = 1f

    private val tempColor = AlphaColor()
    /**
     * Holds the pending change flags. It is null when nothing has changed since the last dispatch.
     */
    private var state: SkyDebugState? = null
    private var sunFactor = 0f

    fun getWhiteAlpha(): Float {
        return whiteAlpha
    }

    fun getVisibility(): Float = whiteAlpha

    /** The mist cover, sampled by height. */
    fun getGradient(): SkyMistCover = renderer

    fun getWidth2(): Float {
        return width
    }

    fun markDirty() {
        getState().all = true
    }

    fun invalidate() = markDirty()

    fun isVisible(): Boolean {
        return visible
    }

    private val validateRunnable = object : LibRunnable {
        // The state is cleared before dispatch, so a listener that changes the sky during dispatch
        // gets a new state instead of one already sent.
        override fun run() {
            val current = state ?: return
            val e = DeltaEvent(Event.change, current)
            state = null
            changeEvent.dispatch(e)
        }
    }

    fun isFullDay(): Boolean {
        // This is an exact comparison, so an overcast factor of 0.999 does not count as full day.
        return location.weather.sky.getOvercastFactor() == 1f
    }

    fun isTwilight(): Boolean {
        val isFullDay = isFullDay()
        if (isFullDay) {
            return false
        }
        // Twilight means the sky is not full day and the sun is no more than 6° below the horizon.
        return getSunElevation() >= -6
    }

    fun getSkyColorForElevation(): Float {
        return horizonOffset
    }

    fun getScaledSunPoint(value: PointF): PointF {
        computeSunLocation(value)
        value.x = value.x * scaleFactor
        value.y = value.y * scaleFactor
        return value
    }

    /**
     * Returns null without touching the point when width is NaN. Otherwise x comes from the sun
     * azimuth and y from the sun elevation.
     */
    fun computeSunLocation(value: PointF): PointF? {
        if (width.isNaN()) {
            Logger.logSevere("getSunLocation(), this.width instanceof NaN")
            return null
        }
        val azimuth = location.astro.getSunMoonState().sun.azimuth
        val elevation = getSunElevation().toDouble()
        value.x = computeSunX(azimuth.toFloat())
        value.y = computeSunY(elevation)
        return value
    }

    private val deltaListener = object : LibEventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            // The listener expects every delta on the context's change events to be a
            // LandscapeDelta; any other type fails the cast.
            val delta = (event as DeltaEvent).delta as LandscapeDelta
            val state = getState()
            state.contextDelta = delta
            val momentModelDelta = delta.momentModelDelta
            // Astro or weather changes clear the colour cache, because the gradient depends on sun
            // elevation and mist.
            if (delta.allChanged || momentModelDelta?.astro == true) {
                cachedColors = null
                state.astro = true
            }
            if (delta.weatherChanged || delta.lightChanged) {
                state.all = true
                cachedColors = null
            }
            // The sun angle range depends only on the day and the location. It is recomputed when
            // everything changed, when the moment model changed as a whole, when the day changed,
            // or when the temperature range changed or switched.
            if (!delta.allChanged
                && (momentModelDelta == null || !momentModelDelta.all)
                && !delta.dayChanged
            ) {
                val temperatureRangeChanged: Boolean = (momentModelDelta?.temperatureRange?.all ?: false) || (momentModelDelta?.temperatureRange?.switched ?: false)
                if (!temperatureRangeChanged) {
                    return
                }
            }
            updateSunAngle()
        }
    }

    /**
     * Every call invalidates the Validator, even when a state already exists, so each recorded
     * change leads to a dispatch.
     */
    fun getState(): SkyDebugState {
        var result = state
        if (result == null) {
            result = SkyDebugState()
            state = result
        }
        validationTask.invalidate()
        return result
    }

    /**
     * Walks the ascending points to the first one at or past the ratio and interpolates from the
     * point before it. Ratios past the last point return -1.
     */
    fun getGradientColor(ratio: Int): Int {
        if (ratio < 0 || ratio > 0xff) {
            throw RuntimeException("ratio is out of range, ratio=$ratio")
        }
        val table = getColorGradient()
        var previous: GradientPoint? = null
        var result = -1
        for (point in table) {
            if (ratio <= point.ratio) {
                if (previous == null) {
                    result = point.color
                } else {
                    // For points at 0 and 255, a ratio of 51 gives f = 51 / 255 = 0.2.
                    val f = (ratio - previous.ratio) / (point.ratio - previous.ratio)
                    result = ColorUtils.interpolate(previous.color, point.color, f)
                }
                break
            }
            previous = point
        }
        return result
    }

    fun getColorGradient(): ArrayList<GradientPoint> {
        renderer.validate()
        // Returns the cached list itself, so a caller that changes it also changes what later
        // calls return.
        cachedColors?.let {
            return it
        }
        renderer.validate()
        val sunEl = location.astro.getSunMoonState().sun.elevation
        val gradient = gradientCache.getGradient(sunEl.toFloat()) as ArrayList<GradientPoint>
        val mistGradient = renderer.getGradientColors()
        if (mistGradient != null) {
            // Each colour is blended with the mist colour and alpha sampled at the same position
            // of the mist gradient.
            for (item in gradient) {
                GradientUtils.getAlphaColor(mistGradient, item.ratio, tempColor)
                item.color = ColorUtils.withAlpha(item.color, tempColor.alpha, tempColor.color)
            }
        }
        this.cachedColors = gradient
        return gradient
    }

    /**
     * Maps a vertical position to a gradient position. With height 400, an alpha of 100 gives
     * 0.25, which scales to 63.75 out of 255. Values outside the height clamp to the ends.
     */
    fun getColorForAlpha(alpha: Float): Int {
        if (height == 0f) return 0xffffff
        var y = alpha / height
        if (y < 0) {
            y = 0f
        } else if (y > 1) {
            y = 1f
        }
        y *= 0xff
        val alphaColor = GradientUtils.getAlphaColor(getColorGradient(), y, tempColor)
        if (alphaColor == null) {
            Logger.logSevere("alphaColor is null")
            return 0xffffff
        }
        return alphaColor.color
    }

    fun getOffsetX(): Float {
        return offsetX
    }

    fun getOffsetY(): Float {
        return offsetY
    }

    fun getScaleFactor(): Float {
        return scaleFactor
    }

    // Other names the sky layers use for members above.
    val scale: Float
        get() = scaleFactor

    val isCloudsVisible: Boolean
        get() = visible

    fun getHorizonOffset(): Float = horizonOffset

    fun getBottomY(): Float = horizonOffset

    fun getHorizonY(): Float = height

    fun getSkyColor(ratio: Int): Int = getGradientColor(ratio)

    fun setPixelScale(value: Float) = setScaleFactor(value)

    /**
     * Where the sky is placed in its parent, in unscaled units.
     */
    fun setPosition(x: Float, y: Float) {
        // Unchanged values return early, so no change event is scheduled.
        if (this.x == x && this.y == y) return
        this.x = x
        this.y = y
        getState().setReady(true)
    }

    fun setContentWidth(value: Float) {
        contentWidth = value
    }

    /**
     * Removes the listener that init registered, so the context stops updating this model.
     */
    fun dispose() {
        landscapeContext.changeEvents.remove(deltaListener)
        renderer.dispose()
        if (whiteAlphaAnimator.isRunning()) {
            whiteAlphaAnimator.cancel()
        }
    }

    fun getDayColor(): Int {
        return dayColor
    }

    fun getNightColor(): Int {
        return nightColor
    }

    fun getOvercastAlpha(): Float {
        return overcastAlpha
    }

    fun getSunColor(): Int {
        // Samples the gradient at the height where the compressed elevation angle places the sun.
        return getColorForAlpha(elevationToY(getSunElevationAngle().toDouble()))
    }

    fun getElevationColor(): Int {
        return SkyColorRamp.INSTANCE.get(getSunElevation())
    }

    private val validationTask = Validator(validateRunnable, "SkyModel.validate()")
    private var cachedColors: ArrayList<GradientPoint>? = null
    fun validate() {
        validationTask.validate()
    }

    private var sunAngleRange = 40f
    private val elevationRange = 20f

    /**
     * When set, getSunPoint copies this point instead of computing one from astro data.
     */
    var sunPoint: PointF? = null
    val renderer = SkyMistCover(this)

    fun getSunPoint(value: PointF): PointF {
        val point = sunPoint
        if (point == null) {
            val azimuth = location.astro.getSunMoonState().moon.azimuth
            val elevation = getSunElevationAngle()
            value.x = computeAzimuthAngle(azimuth)
            value.y = elevationToY(elevation.toDouble())
            return value
        }
        value.x = point.x
        value.y = point.y
        return value
    }

    /**
     * Noon-like elevation from updateSunAngle. Nothing in this class reads it back.
     */
    private var sunVerticalAngle = 0.0

    /**
     * Elevations above 3/4 of the range are squeezed into the last quarter of it.
     */
    private fun compressElevation(value: Double, range: Float): Double {
        val elevation: Double
        // Values above 90 are logged and clamped, so the result never exceeds the range.
        if (value > 90f) {
            Logger.logSevere("elevation > 90, value=$value")
            elevation = 90.0
        } else {
            elevation = value
        }
        // With a range of 40, elevations up to 30 pass through unchanged. Then 60 becomes 30 + 10
        // × 30 / 60 = 35, and 90 becomes exactly 40.
        val rangeForStableDirection = 3f * range / 4
        val rangeForDirectionToSouth = range * 1 / 4
        val stableLimit = rangeForStableDirection.toDouble()
        return if (elevation > stableLimit) {
            stableLimit + rangeForDirectionToSouth.toDouble() * (elevation - stableLimit) / (90 - rangeForStableDirection.toDouble())
        }
        else {
            elevation
        }
    }

    private fun computeSunY(elevationAngle: Double): Float {
        val size = 132
        // The band is at least 132 units tall even when the context's sunAngle2 takes up most of
        // the height.
        val elevationBandHeightForGlowCap = max(
            size.toFloat(),
            height - landscapeContext.sunAngle2 / scaleFactor
        ).toDouble()
        val adjustedElevation = compressElevation(elevationAngle, sunAngleRange)
        // With height 500, sunAngle2 / scaleFactor of 100 and a range of 40, an elevation of 20
        // gives 500 − 0.5 × 400 = 300. Negative elevations land below the height.
        return height - (adjustedElevation / sunAngleRange * elevationBandHeightForGlowCap).toFloat()
    }

    private fun computeAzimuthAngle(astroCenterAzimuth: Double): Float {
        // Unlike computeSunX, this throws instead of returning NaN when the location info is
        // missing.
        val locationInfo = location.location.info ?: throw IllegalStateException(
                "Required value was null."
            )
        return (if (locationInfo.geoPoint.latitude > 0) width * astroCenterAzimuth / 360 else width * ((astroCenterAzimuth + 180) % 360) / 360).toFloat()
    }

    fun getSunFactor(): Float {
        return sunFactor
    }

    fun getSunGlowSize(): Float {
        return ShinerSizeCurve.INSTANCE.get(getSunElevation()) * 66f
    }

    fun getSunElevationAngle(): Float {
        val position = location.astro.getSunMoonState().moon
        return compressElevation(position.elevation, elevationRange).toFloat()
    }

    /**
     * Sets sunAngleRange from the sun elevation at the location at a fixed time of day on the
     * current moment's date, taken in the moment's time zone. It returns early, leaving the range
     * unchanged, when the location has no info.
     */
    private fun updateSunAngle() {
        val landscapeLocation: Location2 = landscapeContext.location
        val solar: SolarCalculator = landscapeLocation.solarCalculator
        val momentModel: Moment = location.moment
        val time = momentModel.getTimeMillis()
        val settings = Clock.builder()
        settings.setTime(time)
        settings.setTimeOfDay(10, 12)
        val midDay = TimeUtil.toMoment(settings.build(), momentModel.timeZone)
        solar.setTime(midDay)
        val locationInfo = landscapeLocation.info ?: return
        val sunPosition = solar.getSunInfo(locationInfo.geoPoint)
        sunVerticalAngle = sunPosition.elevation
        // Low elevations are floored at 10, so a reading of 4 gives a range of 10, while 55 stays
        // 55.
        val hours12DegRange = if (sunPosition.elevation < 10) 10f else sunPosition.elevation.toFloat()
        setSunVerticalAngleRange2(hours12DegRange)
    }

    private fun computeSunX(azimuthDegrees: Float): Float {
        if (width.isNaN()) {
            Logger.logSevere("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val locationInfo = location.location.info ?: run {
            Logger.logSevere("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        var azimuth = azimuthDegrees
        // At latitudes of 0 or south, the azimuth is turned by 180°, so 90 becomes 270.
        if (!(locationInfo.geoPoint.latitude > 0)) {
            azimuth = (azimuth + 180) % 360
        }
        val azimuth01 = azimuth / 360
        // Horizontal span that the full 360° of azimuth covers on screen.
        // By default it is the full logical width.
        // If sunAzimuthOverride is set, the span is centred on the screen.
        var spanWidth = width
        if (!sunAzimuthOverride.isNaN()) {
            spanWidth = sunAzimuthOverride
        }
        // With width 1000, a northern azimuth of 90 gives 250. With an override of 600 it gives
        // 200 + 150 = 350.
        var spanLeft = (width - spanWidth) / 2
        spanLeft += spanWidth * azimuth01
        return spanLeft.toFloat()
    }

    fun getSunSizeScale(): Float {
        return SunScaleCurve.INSTANCE.get(getSunElevationAngle()) * 64f
    }

    fun getScaledPoint(value: PointF): PointF {
        getSunPoint(value)
        value.x = value.x * scaleFactor
        value.y = value.y * scaleFactor
        return value
    }

    /**
     * Unlike computeSunY, the elevation is not compressed here. With height 500 and sunAngle2 /
     * scaleFactor of 100, the band is max(132, 367) = 367, and an elevation of 10 gives 500 − 0.5
     * × 367 = 316.5.
     */
    fun elevationToY(elevation: Double): Float {
        val size = 132
        val bottomPadding = 33
        val elevationBandHeightForGlowCap = max(
            size.toFloat(),
            height - (landscapeContext.sunAngle2 / scaleFactor + bottomPadding)
        ).toDouble()
        val percent = elevation / elevationRange.toDouble()
        return height - (percent * elevationBandHeightForGlowCap).toFloat()
    }

    fun setSunVerticalAngleRange2(hours12DegRange: Float) {
        // Out-of-range values are logged and ignored, so the previous range stays in use.
        if (hours12DegRange < 1f || hours12DegRange > 90f) {
            Logger.logSevere("ClassicSkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=$hours12DegRange")
            return
        }
        this.sunAngleRange = hours12DegRange
    }


    fun setScaleFactor(value: Float) {
        // An unchanged value returns early so that no size change is flagged.
        if (scaleFactor == value) return
        scaleFactor = value
        getState().size = true
    }

    fun setHorizonOffset(dv: Float) {
        horizonOffset = dv
    }

    /**
     * Sets the sky width and height.
     */
    fun setSize(width: Float, height: Float) {
        // A bad width is always rejected. A bad height is rejected only while
        // Flags.strictSizeCheck is set, and otherwise it is stored.
        if (width.isNaN() || width <= 0) {
            Logger.analyticsAssert2(
                "SkyModel.setSize(), unexpected width",
                ("width=" + width)
            )
            return
        } else if ((height.isNaN() || height <= 0) && Flags.strictSizeCheck) {
            Logger.analyticsAssert2(
                "SkyModel.setSize(), unexpected height",
                ("height=" + height)
            )
            return
        }
        // The mist cover is invalidated only on a real change, because its colours depend on the
        // size.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        getState().size = true
        renderer.invalidate()
    }

    private var offsetX = 0f
    private var offsetY = 0f

    fun setOffset(offsetX: Float, offsetY: Float) {
        if (this.offsetX == offsetX && this.offsetY == offsetY) return
        this.offsetX = offsetX
        this.offsetY = offsetY
        getState().setOffsetChanged(true)
    }

    fun setWhiteAlpha(f: Float) {
        // Skipping equal values stops an idle animator from scheduling change events.
        if (this.whiteAlpha == f) return
        this.whiteAlpha = f
        getState().whiteAlphaChanged = true
    }

    fun setSunAzimuthOverride(value: Float) {
        if (sunAzimuthOverride == value) return
        sunAzimuthOverride = value
    }

    fun getSunElevation(): Float {
        val info = location.astro.getSunMoonState().sun
        return info.elevation.toFloat()
    }

    companion object {
        /**
         * Clamped to [0, 1]. An input of 0 gives about 0.037, and an input of 1 gives exp(3.0894)
         * × 0.045529, which is about 1.0.
         */
        fun computeOvercastAlpha(alpha: Float): Float {
            return min(
                1f,
                max(
                    0f,
                    exp(alpha * 3.2894 - 0.2).toFloat() * 0.045529f
                )
            )
        }

        private val overcastGradient: ArrayList<GradientPoint> by lazy {
            val light = 0xacc3d6
            val grey = 0x9daab2
            val result = ArrayList<GradientPoint>()
            result.add(GradientPoint(light, 0f))
            result.add(GradientPoint(grey, 0xff.toFloat()))
            result
        }
    }

    init {
        // Runs after all property initializers, because the init block comes last, so the listener
        // and the validator already exist.
        updateSunAngle()
        landscapeContext.changeEvents.add(this.deltaListener)
    }
}
