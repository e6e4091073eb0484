package yo.lib.gl.ui.inspector.phone

import app.timeline.DisplayUtil
import app.ui.button.UiControl
import engine.core.render.text.TextField
import lib.base.ui.control.layout.Layout
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.font.FontSpec
import rslib.android.sprite.text.TextSprite
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.floor
import kotlin.math.max

/**
 * Weather inspector of the phone screen: the temperature with the wind beside it, the
 * description under them, then the other parameters (feels like, humidity, dew point, UV index,
 * visibility, water, sunrise, sunset, day length, moon phase, update time, local time) in two
 * columns. Each row is a [PhoneInspectorPart]; the rows follow the moment model and the UI
 * colours ("color", "alpha") of the stage. The width is set by the owner, the height follows the
 * rows.
 */
class PhoneInspector(private val momentModel: MomentModel) : UiControl() {
    lateinit var fontStyle: FontSpec
    lateinit var smallFontStyle: FontSpec
    lateinit var temperatureFontStyle: FontSpec
    lateinit var windFontStyle: FontSpec

    @JvmField
    var allowClip = false

    var isCrumbBarVisible = true
        private set

    private val temperaturePart = TemperaturePart()
    private val windPart = WindPart()
    private val descriptionPart = DescriptionPart()
    private val gridParts: List<PhoneInspectorPart> = listOf(
        FeelsLikePart(), HumidityPart(), DewPointPart(), UvIndexPart(), VisibilityPart(), WaterPart(),
        SunrisePart(), SunsetPart(), DayLengthPart(), MoonPhasePart(), UpdateTimePart(), TimePart()
    )
    private val parts: List<PhoneInspectorPart> = listOf(temperaturePart, windPart, descriptionPart) + gridParts

    private val onMomentModelChange = object : LibEventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            threadController.post { onUpdateAction() }
        }
    }

    private val onUiChange = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            onRefreshAction()
        }
    }

    fun getMomentModel(): MomentModel = momentModel

    fun setCrumbBarVisible(value: Boolean) {
        if (isCrumbBarVisible == value) return
        isCrumbBarVisible = value
        invalidate()
    }

    /**
     * The text colour of the stage's UI, white when none is set.
     */
    fun getTextColor(): Int {
        val color = checkNotNull(stage).uiManager.getColor("color")
        return if (color == -1) 0xffffff else color
    }

    fun getTextAlpha(): Float = checkNotNull(stage).uiManager.getFloat("alpha")

    /**
     * A left-aligned text field in the inspector's font, named for its parameter.
     */
    fun createSimpleTextField(name: String): TextField {
        val txt = TextField(fontStyle)
        txt.name = name
        txt.alignment = TextSprite.ALIGN_LEFT
        return txt
    }

    override fun doInit() {
        val theme = checkNotNull(checkNotNull(stage).uiManager.theme)
        fontStyle = theme.mediumFontStyle
        smallFontStyle = theme.smallFontStyle
        temperatureFontStyle = theme.temperatureFontStyle
        windFontStyle = theme.mediumFontStyle
        for (part in parts) {
            part.attach(this)
            addChild(part.view)
        }
        onUpdateAction()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.eventDispatcher.add(onMomentModelChange)
        checkNotNull(stage).uiManager.events.add(onUiChange)
        onUpdateAction()
    }

    override fun doStageRemoved() {
        momentModel.eventDispatcher.remove(onMomentModelChange)
        checkNotNull(stage).uiManager.events.remove(onUiChange)
        super.doStageRemoved()
    }

    override fun doDispose() {
        if (isInitialized) parts.forEach { it.detach() }
        super.doDispose()
    }

    /**
     * The UI colours changed.
     */
    fun onRefreshAction() {
        if (!isInitialized || isDisposed) return
        parts.forEach { it.onSchemeChange() }
    }

    /**
     * The moment or its weather changed.
     */
    fun onUpdateAction() {
        if (!isInitialized || isDisposed) return
        parts.forEach { it.update() }
        invalidate()
    }

    override fun doLayout() {
        if (!isInitialized) return
        val scale = checkNotNull(stage).uiManager.scale
        val gap = 4 * scale
        val w = actualWidth

        val temperature = temperaturePart.view
        val wind = windPart.view
        var rowHeight = 0f
        if (temperature.isVisible) {
            temperature.x = 0f
            temperature.y = 0f
            rowHeight = Layout.heightOf(temperature)
        }
        if (wind.isVisible) {
            (wind as UiControl).setWidth(floor(w / 2))
            wind.validate()
            wind.x = floor(w / 2)
            wind.y = 0f
            rowHeight = max(rowHeight, wind.height)
        }
        var y = rowHeight + gap
        val description = descriptionPart.view
        if (description.isVisible) {
            description.x = 0f
            description.y = floor(y)
            y += Layout.heightOf(description) + gap
        }

        val columnWidth = floor(w / 2)
        var column = 0
        rowHeight = 0f
        for (part in gridParts) {
            val view = part.view
            if (!view.isVisible) continue
            DisplayUtil.instance.validateDisplay(view)
            view.x = column * columnWidth
            view.y = floor(y)
            rowHeight = max(rowHeight, Layout.heightOf(view))
            column++
            if (column == 2) {
                column = 0
                y += rowHeight + gap
                rowHeight = 0f
            }
        }
        if (column != 0) y += rowHeight + gap
        setSizeInternal(w, y, false)
    }
}
