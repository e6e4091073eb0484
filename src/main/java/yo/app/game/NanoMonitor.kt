/*
 * Each tick of the timer only invalidates the control. The text itself is recomputed in doLayout,
 * which also creates the label on the first layout once the stage's theme is reachable.
 */
package yo.app.game

import app.core.render.text.TextLabel
import app.landscape.region.context.LandscapeContext
import app.ui.button.UiControl
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Timer

/**
 * Debug overlay with the renderer's frame rate and the memory in use, refreshed every second
 * while it is on a stage.
 */
class NanoMonitor(private val landscapeContext: LandscapeContext) : UiControl() {
    private var label: TextLabel? = null
    private val timer = Timer(1000L)

    private val tickListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent) {
            invalidate()
        }
    }

    init {
        name = "nano-monitor"
        timer.onTick.add(tickListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        timer.start()
    }

    override fun doStageRemoved() {
        timer.stop()
        super.doStageRemoved()
    }

    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val theme = uiManager.theme ?: return
        // The label is created here rather than in init because its font style comes from the
        // stage's theme; layout before staging, or without a theme, does nothing.
        val label = label ?: TextLabel(theme.smallFontStyle).also {
            label = it
            addChild(it)
        }
        val runtime = Runtime.getRuntime()
        // 0x100000 bytes is one MiB; integer division rounds down, so 5.9 MiB in use shows as 5MB.
        val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 0x100000
        val renderer = landscapeContext.renderer
        // Renderers other than GlStageRenderer give no frame rate, and it is shown as "?".
        val fps = if (renderer is GlStageRenderer) renderer.getFps().toString() else "?"
        label.setText("fps $fps, memory ${usedMb}MB")
        label.setColor(uiManager.getInt("color"))
        label.validate()
        setSizeInternal(label.width, label.height, false)
    }

    override fun doDispose() {
        timer.stop()
        timer.onTick.remove(tickListener)
        super.doDispose()
    }
}
