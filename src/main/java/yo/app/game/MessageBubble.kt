package yo.app.game

import app.core.render.text.TextLabel
import app.ui.button.UiControl
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.gl.ui.UiTheme
import rs.lib.mp.time.Timer
import kotlin.math.floor

/**
 * A short message shown over a container: the label is centred on ([anchorX], [anchorY]), moved
 * down by [setOffset] label heights, and removed after [setDuration] milliseconds.
 */
class MessageBubble(style: UiTheme, private val host: DisplayObjectContainer) : UiControl() {
    @JvmField
    var anchorX = 0f

    @JvmField
    var anchorY = 0f

    private val label = TextLabel(style.mediumFontStyle)
    private var offset = 0
    private var duration = 2000L
    private var timer: Timer? = null

    private val onTimer = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            hide()
        }
    }

    init {
        addChild(label)
    }

    fun getLabel(): TextLabel = label

    fun setOffset(value: Int) {
        offset = value
        invalidate()
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun show() {
        if (parent == null) host.addChild(this)
        val t = Timer(duration, 1)
        t.onTick.add(onTimer)
        t.start()
        timer = t
        invalidate()
    }

    fun hide() {
        timer?.let {
            it.onTick.remove(onTimer)
            it.stop()
        }
        timer = null
        parent?.removeChild(this)
    }

    override fun doLayout() {
        label.validate()
        setSizeInternal(label.width, label.height, false)
        x = floor(anchorX - actualWidth / 2)
        y = floor(anchorY - actualHeight / 2 + offset * actualHeight)
    }

    override fun doDispose() {
        timer?.let {
            it.onTick.remove(onTimer)
            it.stop()
        }
        timer = null
        super.doDispose()
    }
}
