/*
 * Holds the shared state of one landscape scene. It ties a moment model, a renderer and an
 * optional sound manager to the lighting, air, thunder, holiday and timeline parts, and computes
 * per-layer color transforms. Setters and moment model changes write into one lazily created
 * LandscapeDelta through getState, which also invalidates the validate action. When that action
 * runs, the delta is bound to this context, cleared and dispatched on changeEvents. apply starts
 * the moment model and asks for validation, the stage ticker drives the timeline, and dispose
 * removes the listeners the init blocks added and releases the owned parts.
 */
package app.landscape.region.context

import n.e.j.b.c.egg.EggModel
import app.calendar.HolidayVisibility
import app.weather.Weather
import rs.lib.mp.Logger
import rs.lib.mp.RsRunnable
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslUtil
import rs.lib.mp.display.Renderer
import rs.lib.mp.display.Stage
import rs.lib.mp.font.FontSpec
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.sound.SoundFactory
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundScript
import rs.lib.mp.thread.ValidateAction
import rs.lib.mp.time.Moment
import rs.lib.mp.time.Ticker
import rs.lib.mp.time.Timeline
import yo.lib.gl.stage.landscape.context.AirModel
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.moment.ChangeFlags
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.SunMoonModel

/**
 * locationContext is the sound manager; when it is null no sound script is created, and
 * soundManager and sound are null too.
 */
@Suppress("PropertyName")
open class LandscapeContext(@JvmField val renderer: Renderer, @JvmField val momentModel: MomentModel, @JvmField val locationContext: SoundManager?) {
    var mediumFontStyle: FontSpec? = null
    var smallFontStyle: FontSpec? = null

    var scale: Float = 0.0f

    private var isDayEnabled = true
    private var isWindEnabled = false
    var lastUpdateId: Int = 0
    private var mistEnabled = false
    var isPreview: Boolean = false
    @JvmField
    val changeEvents: EventFlow<DeltaEvent> = EventFlow()
    /**
     * Fired with no delta each time wind enabling changes; callers read it through changes.
     */
    private val pendingChanges: EventFlow<DeltaEvent> = EventFlow()

    var name: String? = null

    private var sunAngle: Float = 0.0f
    private var airCover: Int = 0
    @JvmField
    val moment: Moment = momentModel.moment
    @JvmField
    val sky: LandscapeLighting = LandscapeLighting(this)
    @JvmField
    val airModel: AirModel = AirModel(this)
    /**
     * Delta collected since the last validation; validateRunnable delivers it and sets it back to
     * null.
     */
    private var state: LandscapeDelta? = null
    @JvmField
    val wind: ThunderModel = ThunderModel(this)
    @JvmField
    val timeline: Timeline = Timeline()
    @JvmField
    val ground: HolidayVisibility = HolidayVisibility(this)
    @JvmField
    val colorMapper: EggModel = EggModel()
    @JvmField
    val features: LandscapeFeatures = LandscapeFeatures()

    /**
     * The real time at the location, whatever moment is shown.
     */
    @JvmField
    val timeModel: LandscapeTimeModel = LandscapeTimeModel(this)

    /**
     * Reference direction in degrees that windSign measures the wind direction against.
     */
    private var lastWindAngle = 180.0f
    /**
     * Backing flag for setClipped and isClipped; it starts true, so setClipped(true) does nothing
     * on a fresh context.
     */
    private var dirty = true

    val isVisible: Boolean
        get() = mistEnabled

    private var cancelable: SoundScript? = null

    // Hands the pending delta over to this context and notifies the change listeners
    private val validateRunnable = object : RsRunnable {
        override fun run() {
            val state = this@LandscapeContext.state
            if (state == null) {
                // Reached when validation runs and no delta has been recorded since the last
                // delivery.
                Logger.logSevere("LandscapeContext.validate(), delta is null")
                return
            }
            state.setLandscape(this@LandscapeContext)
            // The field is cleared before dispatch, so a listener that calls getState starts a new
            // delta instead of changing the one being sent.
            this@LandscapeContext.state = null
            changeEvents.dispatch(DeltaEvent(Event.change, state))
        }
    }

    private var validateTask = ValidateAction(validateRunnable, "LandscapeContext.validate()")
    var clipMode: String = "clip"

    var counter: LandscapeCounter = LandscapeCounter()

    private var tint = HslColor()

    private val instanceId: Long

    init {
        // The counter lives in the companion, so it is shared by every instance; the first
        // instance gets id 1.
        idCounter++
        instanceId = idCounter
        var createScript: SoundScript? = null
        if (this.locationContext != null) {
            createScript = SoundFactory.instance.createScript(this.locationContext)
        }
        this.cancelable = createScript
        val momentModel = this.momentModel
        momentModel.eventDispatcher.add(::onMomentModelChange)
        // A synthetic all-flags event makes the first delta mark everything changed, but only if
        // the location already has an id.
        val changedEvent = ChangeFlags()
        changedEvent.all = true
        onMomentModelChange(DeltaEvent(Event.change, changedEvent))
    }

    /**
     * setVisible and setSunAngle follow the same rule: an unchanged value is ignored, and a change
     * marks the whole pending delta changed, which schedules validation through getState.
     */
    fun setDayEnabled(enabled: Boolean) {
        if (this.isDayEnabled == enabled) {
            return
        }
        this.isDayEnabled = enabled
        getState().allChanged = true
    }

    fun setAirCover(value: Int) {
        airCover = value
    }

    fun setVisible(value: Boolean) {
        if (mistEnabled == value) {
            return
        }
        mistEnabled = value
        getState().allChanged = true
    }

    /** Space the screen's HUD covers above the landscape, in pixels. */
    var topMargin: Float = 0f
        private set

    /** Space the screen's HUD covers below the landscape, in pixels. */
    var bottomMargin: Int = 0
        private set

    fun setTopMargin(value: Float) {
        topMargin = value
    }

    fun setBottomMargin(value: Int) {
        bottomMargin = value
    }

    /**
     * Records nothing in the delta. It fires changes and switches the timeline and the thunder
     * model directly.
     */
    fun setWindEnabled(value: Boolean) {
        if (isWindEnabled == value) {
            return
        }
        isWindEnabled = value
        pendingChanges.fire()
        timeline.setEnabled(value)
        wind.setEnabled(value)
    }

    fun setSunAngle(value: Float) {
        if (sunAngle == value) {
            return
        }
        sunAngle = value
        getState().allChanged = true
    }

    /**
     * Marks the delta pending rather than all changed; an unchanged value returns early.
     */
    fun setClipped(value: Boolean) {
        if (dirty == value) {
            return
        }
        dirty = value
        getState().setPending(true)
    }

    /**
     * Starts the moment model, then asks the validate action to validate, so the delta recorded so
     * far, including the one from construction, is handed to validateRunnable.
     */
    fun apply() {
        momentModel.start()
        validateTask.validate()
    }

    open fun dispose() {
        // The field is nulled after disposal, so a second dispose skips the sound script.
        val script = cancelable
        if (script != null) {
            script.dispose()
            cancelable = null
        }
        validateTask.dispose()
        momentModel.eventDispatcher.remove(::onMomentModelChange)
        wind.dispose()
        airModel.dispose()
        sky.release()
        ticker.onTick.remove(timelineTick)
        timeline.dispose()
        ground.dispose()
    }

    @JvmOverloads
    fun findColorTransform(v: FloatArray, distance: Float, layerName: String = "ground", color: Int = 16777215) {
        // Writes eight floats into v through applyColor, with the layer deciding the fill color
        // and the air cover at distance acting as the tint. While the thunder model is active
        // every layer gets a white fill. Otherwise the light layer gets white, and other layers
        // get the sky color, adjusted further for snow layers.
        val h = locationRenderer.sky.getOvercastFactor()
        val isActive = wind.isActive()
        var airCover = airModel.findDistanceAirCover(distance)
        var colorToDraw: Int
        if (isActive) {
            val lightLevel = wind.getLightLevel()
            // Example: an air cover alpha of 128 gives airColor of about 0.502. White is mixed
            // with the cover's RGB by that amount, and the result takes the larger of 0.502 and
            // the light level as its alpha.
            val airColor = ((airCover shr 24) and 255) / 255f
            val overlay = ColorUtil.mix(16777215, airColor, airCover and 16777215)
            airCover = ColorUtil.withAlpha(overlay, java.lang.Math.max(airColor, lightLevel))
            colorToDraw = 16777215
        } else if (layerName != "light") {
            // 16777215 is 0xFFFFFF, white. With the default white the sky color is used unchanged;
            // any other color is multiplied by it.
            colorToDraw = if (color == 16777215) {
                var currentColor: Int = sky.getCurrentColor()
                currentColor
            } else {
                ColorUtil.multiply(color, sky.getCurrentColor())
            }
            if (layerName == "air_snow") {
                val snowAir = LandscapeLighting.getMediumFactor()
                // tint is reused across calls as the HSL scratch value. The saturation is scaled
                // and capped at 1.
                tint = HslUtil.rgbToHsl(colorToDraw, tint)
                tint.saturation = java.lang.Math.min(1.0f, tint.saturation * snowAir)
                colorToDraw = HslUtil.hslToRgb(tint)
            } else if (layerName == "snow") {
                val snow = LandscapeLighting.getBaseFactor()
                tint = HslUtil.rgbToHsl(colorToDraw, tint)
                tint.saturation = java.lang.Math.min(1.0f, tint.saturation * snow)
                // The saturation-scaled snow color is blended with the unadjusted color by the
                // overcast factor h.
                colorToDraw = ColorUtil.blend(HslUtil.hslToRgb(tint), colorToDraw, h)
            }
        } else {
            colorToDraw = 16777215
        }
        applyColor(v, colorToDraw, airCover, 1.0f)
    }

    // The scene code reaches the members above under these names too.
    @JvmField
    val soundManager: SoundManager? = locationContext
    @JvmField
    val sound: SoundManager? = locationContext
    @JvmField
    val lightModel: LandscapeLighting = sky
    @JvmField
    val light: LandscapeLighting = sky
    @JvmField
    val lighting: LandscapeLighting = sky
    @JvmField
    val eggModel: EggModel = colorMapper
    @JvmField
    val eggHunt: EggModel = colorMapper
    @JvmField
    val time: MomentModel = momentModel
    @JvmField
    val ticker: Ticker = renderer.getStage().threadController.ticker
    @JvmField
    val clock: Ticker = ticker

    // The scene parts use the timeline as their frame clock: it ticks with the stage's ticker.
    private val timelineTick = LibEventListener<LibEvent> { timeline.tick(ticker.time) }

    init {
        ticker.onTick.add(timelineTick)
    }
    @JvmField
    val thunderModel: ThunderModel = wind
    @JvmField
    val air: AirModel = airModel
    @JvmField
    val weatherController: MomentModel = momentModel
    @JvmField
    val model: MomentModel = momentModel

    /**
     * Horizontal camera position of the sky layers; NaN until a host sets it (read as 0).
     */
    var cameraX: Float = Float.NaN

    /**
     * Speed factor of the sky motion (clouds); 1 is the normal speed.
     */
    var speedFactor: Float = 1f
    val weather: Weather
        get() = locationRenderer

    fun getHolidays(): HolidayVisibility = ground

    fun getSoundScript(): SoundScript? = cancelable

    @JvmOverloads
    fun drawSky(v: FloatArray, distance: Float, layerName: String = "ground") = findColorTransform(v, distance, layerName)

    @JvmOverloads
    fun drawSkyDefault(v: FloatArray, distance: Float, layerName: String = "ground") = findColorTransform(v, distance, layerName)

    fun drawSkyAtDistance(v: FloatArray, distance: Float) = findColorTransform(v, distance)

    fun computeColorTransform(v: FloatArray, distance: Float) = findColorTransform(v, distance)

    fun computeLayerColorTransform(v: FloatArray, distance: Float, layerName: String) = findColorTransform(v, distance, layerName)

    fun computeAirColorTransform(v: FloatArray, distance: Float, layerName: String) = findColorTransform(v, distance, layerName)

    fun fillColorTransform(v: FloatArray, distance: Float, layerName: String) = findColorTransform(v, distance, layerName)

    fun fillColorBuffer(v: FloatArray, distance: Float, layerName: String) = findColorTransform(v, distance, layerName)

    fun updateColorTransform(v: FloatArray, distance: Float) = findColorTransform(v, distance)

    fun updateColorTransformForLayer(v: FloatArray, distance: Float, layerName: String) = findColorTransform(v, distance, layerName)

    fun drawSkyLayer(v: FloatArray, distance: Float, layerName: String) = findColorTransform(v, distance, layerName)

    fun drawSkyWithLayer(v: FloatArray, distance: Float, layerName: String) = findColorTransform(v, distance, layerName)

    fun fillDistanceColorTransform(v: FloatArray, distance: Float) = findColorTransform(v, distance)

    fun getAirModel(): AirModel = airModel

    fun getMoment(): Moment = moment

    fun getDay(): MomentDay = momentModel.day

    fun isWindEnabled(): Boolean = isWindEnabled

    val airModelInfo: SunMoonModel
        get() = momentModel.astro
    val airCover2: Int
        get() = airCover
    val cancelable2: SoundScript?
        get() = cancelable
    val changes: EventFlow<DeltaEvent>
        get() = pendingChanges
    val location: Location2
        get() = momentModel.location
    val locationInfo: MomentDay
        get() = momentModel.day
    val stage: Stage
        get() = renderer.getStage()
    val isClipped: Boolean
        get() = dirty
    val isDayEnabled2: Boolean
        get() = isDayEnabled
    val isWindEnabled2: Boolean
        get() = isWindEnabled
    val locationRenderer: Weather
        get() = momentModel.weather
    val sunAngle2: Float
        get() = sunAngle
    val windSpeed: Float
        get() {
            // Speed falls back to gusts, then to 0 when both are NaN. For example, speed NaN and
            // gusts 5 give 5 times the sign from windSign.
            var windSpeed = locationRenderer.wind.speed.value
            if (windSpeed.isNaN()) {
                windSpeed = locationRenderer.wind.gusts.value
            }
            if (windSpeed.isNaN()) {
                windSpeed = 0.0f
            }
            val windSign = windSign()
            if (windSign.isNaN()) {
                Logger.logSevere("wind sign is missing")
                return windSpeed
            }
            return windSpeed * windSign
        }
    private fun windSign(): Float {
        // Example with the reference of 180: a direction of 270 gives (90+360)%360-180 = -90, so
        // -1. A direction of 90 gives (-90+360)%360-180 = 90, so +1. A direction of exactly 180
        // gives -180, so -1.
        var angle = locationRenderer.wind.direction.value
        var deltaAngle = angle - lastWindAngle
        deltaAngle = (deltaAngle + 360) % 360
        deltaAngle -= 180
        return if (deltaAngle >= 0f) 1f else (-1f)
    }

    /**
     * Every caller that writes to the delta comes through here. The delta is created on first use,
     * and each call invalidates the validate action again, so changes made before validation runs
     * are all merged into one delivered delta.
     */
    fun getState(): LandscapeDelta {
        var localState = this.state
        if (localState == null) {
            localState = LandscapeDelta()
            this.state = localState
        }
        validateTask.invalidate()
        return localState
    }

    /**
     * The mist color is recomputed before the sky is invalidated and the air model is notified.
     */
    fun onThunderChange() {
        airModel.updateMistColor()
        sky.invalidate()
        airModel.onThunderChange()
    }

    /**
     * Moment model change event listener.
     */
    private fun onMomentModelChange(e: DeltaEvent?) {
        // Without a location id the event is dropped and no delta is recorded.
        if (momentModel.location.id == null) return
        wind.onUpdate(null)
        sky.resetComputed()
        airModel.updateMistColor()
        sky.refresh()
        airModel.onMomentModelChange()
        // Throws if e is null or if its delta is not a ChangeFlags.
        val delta: ChangeFlags = (e as DeltaEvent).delta as ChangeFlags
        val thisState = getState()
        if (delta.all) {
            thisState.allChanged = true
        }
        // A later event that arrives before validation replaces momentModelDelta and the weather
        // and day flags. This method only sets allChanged and never clears it.
        thisState.momentModelDelta = delta
        thisState.weatherChanged = delta.weather
        thisState.dayChanged = delta.day
    }

    override fun toString(): String {
        return "${super.toString()}, name=$name"
    }

    companion object {
        /**
         * Incremented before each assignment, so ids start at 1.
         */
        private var idCounter: Long = 0

        private fun applyColor(buffer: FloatArray, fillColor: Int, tintColor: Int, tintFactor: Float = 1.0f) {
            // Example with tintFactor 1: a tint alpha of 0 gives transparency 0 and opacity 1/256,
            // so a white fill writes 255/256 into slots 0 to 2 and zeros into slots 4 to 6. A tint
            // alpha of 128 gives transparency 0.5, which halves the fill and scales the tint RGB
            // by 0.5/255.
            val transparency = (((tintColor shr 24) and 255) / 256.0f) * tintFactor
            val opacity = (1 - transparency) * tintFactor / 256.0f
            buffer[0] = ((fillColor shr 16) and 255) * opacity
            buffer[1] = ((fillColor shr 8) and 255) * opacity
            buffer[2] = (fillColor and 255) * opacity
            buffer[3] = tintFactor
            val tintScale = (transparency / 255)
            buffer[4] = ((tintColor shr 16) and 255) * tintScale
            buffer[5] = ((tintColor shr 8) and 255) * tintScale
            buffer[6] = (tintColor and 255) * tintScale
            buffer[7] = 0.0f
        }
    }

    /**
     * The sky light of the landscape ([sky]), as the water layer reads its color.
     */
    val skyLight: LandscapeLighting
        get() = sky

    /**
     * A landscape is shown on trial (previewed), not yet chosen for the location; the HUD's
     * landscape preview bar shows while it is on.
     */
    @JvmField
    var previewEnabled = false
}
