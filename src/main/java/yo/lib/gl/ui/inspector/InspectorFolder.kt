package yo.lib.gl.ui.inspector

import app.ui.button.UiControl
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import kotlin.math.floor

/**
 * The phone screen's inspector that folds: closed it shows the [TemperatureIndicator], open the
 * full [PhoneInspector]; while dragged ([setOpenPhase], 0 closed to 1 open) the height moves
 * between the two and the views cross-fade. The content keeps the stage's horizontal margin.
 */
class InspectorFolder(private val fullView: PhoneInspector, private val indicator: TemperatureIndicator) : UiControl() {
    private var openPhase = 0f
    private var stageHorizontalMargin = 0

    init {
        addChild(indicator)
        addChild(fullView)
        fullView.isVisible = false
    }

    fun getFullView(): PhoneInspector = fullView

    fun getIndicator(): TemperatureIndicator = indicator

    fun isOpen(): Boolean = openPhase >= 1f

    fun setOpen(open: Boolean) = setOpenPhase(if (open) 1f else 0f)

    fun setOpenPhase(phase: Float) {
        val p = phase.coerceIn(0f, 1f)
        if (openPhase == p) return
        openPhase = p
        invalidate()
    }

    fun setStageHorizontalMargin(margin: Int) {
        if (stageHorizontalMargin == margin) return
        stageHorizontalMargin = margin
        invalidate()
    }

    /**
     * The screen turned: the views are laid out again for the new width.
     */
    fun wasRotated() {
        fullView.invalidate()
        invalidate()
    }

    override fun doLayout() {
        val m = stageHorizontalMargin.toFloat()
        val contentWidth = actualWidth - 2 * m
        indicator.validate()
        indicator.x = m
        indicator.y = 0f
        indicator.isVisible = openPhase < 1f
        indicator.alpha = 1f - openPhase

        fullView.setWidth(contentWidth)
        fullView.isVisible = openPhase > 0f
        fullView.alpha = openPhase
        fullView.validate()
        fullView.x = m
        fullView.y = 0f

        val closedHeight = indicator.height
        val openHeight = fullView.height
        setSizeInternal(actualWidth, floor(closedHeight + (openHeight - closedHeight) * openPhase), false)
    }
}
