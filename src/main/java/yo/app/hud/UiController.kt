package yo.app.hud

import app.core.render.text.TextLabel
import app.ui.button.AlphaSkin
import app.ui.button.UiControl
import lib.android.event.EventDispatcher
import rs.lib.android.KeyEventArgs
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.Quad
import rs.lib.mp.event.Event
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import yo.app.App

/**
 * The location name as a button, used where the header is not shown (landscape orientation, view
 * mode 2, TV). A click, or the remote's OK key while it has the focus, dispatches [onClick].
 */
class UiController(private val app: App) : UiControl() {
    @JvmField
    val onClick = EventDispatcher<Event>()

    private val skin = AlphaSkin(Quad())
    private var txt: TextLabel? = null
    private var anchorY = 0f

    private val motionListener = object : LibEventListener<AbstractEvent> {
        override fun onEvent(value: AbstractEvent) {
            when {
                value.isDown -> skin.setPressed(true)
                value.isMove -> skin.setPressed(isHit)
                value.isUp -> {
                    skin.setPressed(false)
                    if (isHit) onClick.dispatch(Event(Event.DEFAULT_TYPE))
                }
            }
        }
    }

    private val locationListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent) {
            invalidate()
        }
    }

    init {
        name = "ui-controller"
        skin.setAlpha(0.15f)
        skin.setPressedAlpha(0.3f)
        addChild(skin)
        onMotion.add(motionListener)
        app.model.location.onChange.add(locationListener)
    }

    /**
     * The label, created on first use with the theme's medium font.
     */
    fun getTxt(): TextLabel {
        var label = txt
        if (label == null) {
            val theme = checkNotNull(app.view.stage.uiManager.theme)
            label = TextLabel(theme.mediumFontStyle)
            txt = label
            addChild(label)
        }
        return label
    }

    /**
     * The y the button was placed at by the screen layout.
     */
    fun setAnchorY(y: Float) {
        anchorY = y
    }

    fun getAnchorY(): Float = anchorY

    /**
     * Lets the remote's arrow keys reach the button (the TV activates it at start); no click.
     */
    fun activate() {
        setFocusable(true)
    }

    override fun doKeyAction(e: KeyEventArgs) {
        e.consumed = true
        onClick.dispatch(Event(Event.DEFAULT_TYPE))
    }

    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val scale = uiManager.scale
        val label = getTxt()
        label.setText(app.model.location.info?.getFormattedName() ?: "?")
        label.setColor(uiManager.getInt("color"))
        label.setAlpha(uiManager.getFloat("alpha"))
        label.validate()
        val padding = 8 * scale
        val h = if (explicitHeight.isNaN()) label.height + 2 * padding else explicitHeight
        val w = label.width + 2 * padding
        label.x = padding
        label.y = Math.floor(((h - label.height) / 2).toDouble()).toFloat()
        setSizeInternal(w, h, false)
        skin.setSize(width, height)
        skin.setColor(uiManager.getInt("color"))
    }

    override fun doDispose() {
        onMotion.remove(motionListener)
        app.model.location.onChange.remove(locationListener)
        super.doDispose()
    }
}
