package app.ui.button

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Stage
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.thread.ValidateAction

/**
 * UI manager of a GL stage that owns a [FocusManager] and lays out invalidated [UiControl]s once
 * per pass on the stage thread: controls nearer the stage first, so parents size their children
 * before the children lay themselves out.
 */
class ControlInvalidator(stage: Stage) : UiManager(stage) {
    private val invalidControls = LinkedHashSet<UiControl>()
    private val validateAction = ValidateAction(Runnable { validateAll() }, "ControlInvalidator.validateAll()", stage.threadController)

    init {
        focusManager = FocusManager(this)
    }

    fun invalidateControl(control: UiControl) {
        invalidControls.add(control)
        validateAction.invalidate()
    }

    /**
     * Validates every control invalidated so far; controls invalidated meanwhile are laid out in
     * the same call, up to 200 passes.
     */
    fun validateAll() {
        var passes = 0
        while (invalidControls.isNotEmpty() && passes < 200) {
            passes++
            val controls = invalidControls.sortedBy { depthOf(it) }
            invalidControls.clear()
            for (c in controls) c.validate()
        }
    }

    override fun dispose() {
        validateAction.dispose()
        invalidControls.clear()
        super.dispose()
    }

    private fun depthOf(dob: DisplayObject): Int {
        var depth = 0
        var p = dob.parent
        while (p != null) {
            depth++
            p = p.parent
        }
        return depth
    }
}
