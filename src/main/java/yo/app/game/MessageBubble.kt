package yo.app.game

import app.core.render.text.TextLabel
import app.timeline.tween.TweenFactory
import app.ui.button.UiControl
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Stage
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.gl.ui.UiTheme
import rs.lib.mp.time.Timer
import rslib.android.sprite.text.TextSprite
import kotlin.math.floor

/**
 * A short message shown over a container: the label is centred on ([anchorX], [anchorY]), moved
 * down by [setOffset] label heights, and removed after [setDuration] milliseconds. Once
 * [centerX] is set, only the horizontal centre is kept and the top is wherever y was put.
 * When its time is up it fades out; [onFinished] fires then, and [onClosed] once it is removed.
 */
class MessageBubble(style: UiTheme, private val host: DisplayObjectContainer) : UiControl() {
    constructor(stage: Stage, host: DisplayObjectContainer) : this(checkNotNull(stage.uiManager.theme), host)

    @JvmField
    var anchorX = 0f

    @JvmField
    var anchorY = 0f

    @JvmField
    val onFinished = EventFlow<LibEvent>()

    @JvmField
    val onClosed = EventFlow<LibEvent>()

    private val label = TextLabel(style.mediumFontStyle)
    private var offset = 0
    private var duration = 2000L
    private var fadeInSec = 0f
    private var sizeFactor = 1f
    private var verticalAnchor = true
    private var targetAlpha = 1f
    private var timer: Timer? = null
    private var finished = false

    /** The x of the bubble's centre; the top then stays where y puts it. */
    var centerX: Float
        get() = anchorX
        set(value) {
            anchorX = value
            verticalAnchor = false
            invalidate()
        }

    /** The text colour, 0xRRGGBB. */
    @get:JvmName("getTextColor")
    @set:JvmName("setTextColor")
    var color: Int = 0xffffff
        set(value) {
            field = value
            label.setColor(value)
        }

    private val onTimer = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            finish()
        }
    }

    init {
        addChild(label)
    }

    fun getLabel(): TextLabel = label

    /** The label to put the text in. */
    fun createLabel(): TextLabel = label

    fun setOffset(value: Int) {
        offset = value
        invalidate()
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setLifetimeMs(ms: Long) {
        duration = ms
    }

    /** Only centred text is drawn; the label centres its lines. */
    fun setAlignment(value: Int) {
        label.alignment = value
    }

    /** Scales the text, e.g. 1.2 for a fifth larger. */
    fun setSizeFactor(value: Float) {
        sizeFactor = value
        label.scaleX = value
        label.scaleY = value
        invalidate()
    }

    /** Seconds over which the bubble fades in when shown; 0 shows it at once. */
    fun setFadeInDuration(sec: Float) {
        fadeInSec = sec
    }

    fun show() {
        if (parent == null) host.addChild(this)
        finished = false
        if (fadeInSec > 0f) {
            targetAlpha = alpha
            alpha = 0f
            val fade = TweenFactory.alphaTween(this)
            fade.setFloatValue(targetAlpha)
            fade.setDuration((fadeInSec * 1000).toLong())
            fade.start()
        }
        val t = Timer(duration, 1)
        t.onTick.add(onTimer)
        t.start()
        timer = t
        invalidate()
    }

    private fun finish() {
        stopTimer()
        if (finished) return
        finished = true
        onFinished.dispatch(LibEvent())
        hide()
    }

    fun hide() {
        stopTimer()
        val p = parent ?: return
        p.removeChild(this)
        onClosed.dispatch(LibEvent())
    }

    private fun stopTimer() {
        timer?.let {
            it.onTick.remove(onTimer)
            it.stop()
        }
        timer = null
    }

    override fun doLayout() {
        label.validate()
        val w = label.width * sizeFactor
        val h = label.height * sizeFactor
        setSizeInternal(w, h, false)
        x = floor(anchorX - actualWidth / 2)
        if (verticalAnchor) {
            y = floor(anchorY - actualHeight / 2 + offset * actualHeight)
        }
    }

    override fun doDispose() {
        stopTimer()
        super.doDispose()
    }

    companion object {
        const val ALIGN_CENTER = TextSprite.ALIGN_CENTER
    }
}
