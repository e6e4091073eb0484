package app.ui.button

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.Sized
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Timer

/**
 * Button skin around another skin: paints it with one colour and an alpha that drops while the
 * button is disabled, pressed or dimmed by a [HudConflict]; it can pulse (animation) or show
 * full-strength (highlight) to draw the eye.
 */
class AlphaSkin(val skin: DisplayObject) : DisplayObjectContainer(), Sized, IPressable {
    var skinAlpha = 1f
        private set
    private var skinWidth = 0f
    private var skinHeight = 0f
    private var color = -1
    private var disabledAlpha = 0.5f
    private var pressedAlpha = 1f
    private var isPressed = false
    private var isDimmed = false
    private var isHighlighted = false
    private var animationStart = 0L
    private var animationFactor = 1f

    private val animationTimer = Timer(ANIMATION_TICK_MS)
    private val onAnimationTick = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            // 1 at the start, 0.4 in the middle of each period
            val t = ((rs.lib.mp.getTimeMillis() - animationStart) % ANIMATION_PERIOD_MS).toFloat() / ANIMATION_PERIOD_MS
            animationFactor = 0.7f + 0.3f * Math.cos(t * 2 * Math.PI).toFloat()
            apply()
        }
    }

    init {
        addChild(skin)
        animationTimer.onTick.add(onAnimationTick)
    }

    override fun getWidth(): Float = skinWidth

    override fun getHeight(): Float = skinHeight

    override fun setWidth(width: Float) = setSize(width, skinHeight)

    override fun setHeight(height: Float) = setSize(skinWidth, height)

    override fun setSize(width: Float, height: Float) {
        skinWidth = width
        skinHeight = height
        DisplayObjectUtil.INSTANCE.setDobSize(skin, width, height)
    }

    /**
     * The colour the skin is painted with, 0xRRGGBB.
     */
    override fun setColor(value: Int) {
        color = value
        apply()
    }

    /**
     * The alpha of the skin when enabled and not pressed; the skin's own alpha, not the
     * container's.
     */
    override fun setAlpha(value: Float) {
        skinAlpha = value
        apply()
    }

    fun setDisabledAlpha(value: Float) {
        disabledAlpha = value
        apply()
    }

    fun setPressedAlpha(value: Float) {
        pressedAlpha = value
        apply()
    }

    override fun setPressed(value: Boolean) {
        if (isPressed == value) return
        isPressed = value
        apply()
    }

    fun setDimmed(value: Boolean) {
        if (isDimmed == value) return
        isDimmed = value
        apply()
    }

    val isAnimating: Boolean
        get() = animationTimer.isRunning

    fun startAnimation() {
        if (isAnimating) return
        animationStart = rs.lib.mp.getTimeMillis()
        animationTimer.start()
    }

    fun stopAnimation() {
        animationTimer.stop()
        animationFactor = 1f
        apply()
    }

    fun startHighlight() {
        isHighlighted = true
        apply()
    }

    fun stopHighlight() {
        isHighlighted = false
        apply()
    }

    /**
     * Paints the skin from the current state; the button calls it after each layout.
     */
    fun apply() {
        if (color != -1) skin.setColorLight(color)
        var alpha = if (isHighlighted) 1f else skinAlpha
        val enabled = parent?.isInteractive ?: true
        if (!enabled) alpha = disabledAlpha
        if (isPressed) alpha = pressedAlpha
        if (isDimmed) alpha *= DIMMED_FACTOR
        skin.alpha = alpha * animationFactor
    }

    override fun doDispose() {
        animationTimer.onTick.remove(onAnimationTick)
        animationTimer.stop()
        super.doDispose()
    }

    companion object {
        private const val ANIMATION_TICK_MS = 40L
        private const val ANIMATION_PERIOD_MS = 1200L
        private const val DIMMED_FACTOR = 0.4f
    }
}
