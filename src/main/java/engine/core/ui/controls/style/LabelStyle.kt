package engine.core.ui.controls.style

/**
 * Style of an icon label: how the icon and the text line up in the label's height
 * (1 top, 2 middle, 3 bottom).
 */
class LabelStyle {
    var align = ALIGN_TOP
        private set

    fun setAlign(value: Int) {
        align = value
    }

    companion object {
        const val ALIGN_TOP = 1
        const val ALIGN_MIDDLE = 2
        const val ALIGN_BOTTOM = 3
    }
}
