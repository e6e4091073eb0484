package yo.lib.gl.ui.inspector.classic

import app.core.ui.widget.UiContainer
import app.ui.button.UiControl
import rs.lib.gl.ui.layout.VerticalLayout
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.font.FontSpec
import yo.lib.mp.model.location.moment.MomentModel

/**
 * Weather inspector of the tablet layout and the wallpaper: one [TabletInspectorLine] under the
 * other (location, temperature, wind, pressure, UV index, visibility, water, sunrise and sunset,
 * moon phase, provider, update time). The lines follow the moment model and the UI colours
 * ("color", "alpha") of the stage; the inspector takes the size of its lines.
 */
class ClassicInspector(private val momentModel: MomentModel) : UiControl() {
    lateinit var fontStyle: FontSpec
    lateinit var smallFontStyle: FontSpec
    lateinit var temperatureFontStyle: FontSpec

    @JvmField
    var allowClip = false

    private val linesContainer = UiContainer(VerticalLayout())
    private var lines: List<TabletInspectorLine> = emptyList()

    private val onMomentModelChange = object : LibEventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            threadController.post { update() }
        }
    }

    private val onUiChange = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            lines.forEach { it.onSchemeChange() }
        }
    }

    init {
        addChild(linesContainer)
    }

    fun getMomentModel(): MomentModel = momentModel

    /**
     * The text colour of the stage's UI, white when none is set.
     */
    fun getTextColor(): Int {
        val color = checkNotNull(stage).uiManager.getColor("color")
        return if (color == -1) 0xffffff else color
    }

    fun getTextAlpha(): Float = checkNotNull(stage).uiManager.getFloat("alpha")

    override fun doInit() {
        val ui = checkNotNull(stage).uiManager
        val theme = checkNotNull(ui.theme)
        fontStyle = theme.mediumFontStyle
        smallFontStyle = theme.smallFontStyle
        temperatureFontStyle = theme.temperatureFontStyle
        (linesContainer.layout as VerticalLayout).setGap(2 * ui.scale)
        lines = listOf(
            LocationLine(), TemperatureLine(), WindLine(), PressureLine(), UvIndexLine(), VisibilityLine(),
            WaterLine(), SunRiseSetLine(), MoonPhaseLine(), ProviderLine(), UpdateTimeLine()
        )
        lines.forEach {
            it.attach(this, linesContainer)
            it.onSchemeChange()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.eventDispatcher.add(onMomentModelChange)
        checkNotNull(stage).uiManager.events.add(onUiChange)
        update()
    }

    override fun doStageRemoved() {
        momentModel.eventDispatcher.remove(onMomentModelChange)
        checkNotNull(stage).uiManager.events.remove(onUiChange)
        super.doStageRemoved()
    }

    /**
     * The lines leave their container while it still holds their views (the container's disposal
     * would take them out first); the views are released then.
     */
    override fun doBeforeChildrenDispose() {
        lines.forEach { if (it.isAttached) it.view.also { view -> it.detach(); view.dispose() } }
        super.doBeforeChildrenDispose()
    }

    fun update() {
        if (!isInitialized || isDisposed) return
        lines.forEach { it.update() }
        linesContainer.invalidate()
        invalidate()
    }

    override fun doLayout() {
        linesContainer.validate()
        setSizeInternal(linesContainer.width, linesContainer.height, false)
    }
}
