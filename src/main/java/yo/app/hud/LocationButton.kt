/*
 * Lays out a clickable header control with four parts: a skin quad filling the whole button, an
 * optional left icon centred in the left padding, an optional right icon near the right edge, and
 * a title with an optional subtitle stacked and vertically centred between them. The setters only
 * store values and invalidate. doLayout runs once a stage with a ui manager and theme exists,
 * creates the labels lazily, fits them to the free width and then recolours everything through
 * updateColors. The skin starts fully transparent and shows at alpha 0.2 while pressed.
 */
package yo.app.hud

import app.core.render.text.TextLabel
import app.ui.button.AlphaSkin
import app.ui.button.UiControl
import rs.lib.mp.display.Quad
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent

/**
 * The header's location button: a title (the place) over an optional subtitle (its region),
 * between an optional left and right icon, on a skin that shows presses and highlights.
 */
class LocationButton(private val header: HeaderView) : UiControl() {
    /**
     * Text starts at this x, and the left icon is centred inside this band: a padding of 48 and a
     * 24-wide icon put the icon at x 12.
     */
    var paddingLeft = 0
        set(value) {
            field = value
            invalidate()
        }

    var leftIcon: TextureSprite? = null
    var rightIcon: TextureSprite? = null

    val defaultSkin: AlphaSkin = AlphaSkin(Quad())

    /**
     * A click on the button; the main fragment opens the location search on it.
     */
    @JvmField
    val onAction = EventFlow<LibEvent>()

    private var defaultText = ""
    private var title: String? = null
    private var subtitle: String? = null
    private var titleLabel: TextLabel? = null
    private var subtitleLabel: TextLabel? = null

    init {
        // Invisible at rest, so the skin only appears while setPressed(true) holds.
        defaultSkin.setAlpha(0f)
        defaultSkin.setPressedAlpha(0.2f)
        addChild(defaultSkin)
    }

    fun setDefaultText(text: String) {
        defaultText = text
        invalidate()
    }

    fun setTitle(text: String?) {
        title = text
        invalidate()
    }

    fun setSubtitle(text: String?) {
        subtitle = text
        invalidate()
    }

    fun setPressed(value: Boolean) {
        defaultSkin.setPressed(value)
    }

    /**
     * Paints the labels with the theme's "color" and "alpha".
     */
    fun updateColors() {
        // Without a stage there is no theme to read, so nothing is painted until the button is
        // attached.
        val uiManager = stage?.uiManager ?: return
        val color = uiManager.getInt("color")
        val alpha = uiManager.getFloat("alpha")
        titleLabel?.let {
            it.setColor(color)
            it.setAlpha(alpha)
        }
        subtitleLabel?.let {
            it.setColor(color)
            // The subtitle is dimmed to 70% of the theme alpha, so 0.8 becomes 0.56.
            it.setAlpha(alpha * 0.7f)
        }
        defaultSkin.setColor(color)
    }

    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val theme = uiManager.theme ?: return
        val w = width
        val h = height
        val scale = uiManager.scale
        val margin = 4 * scale
        defaultSkin.setSize(w, h)

        var x = paddingLeft.toFloat()
        leftIcon?.let {
            it.x = Math.floor(((paddingLeft - it.width) / 2).toDouble()).toFloat()
            it.y = Math.floor(((h - it.height) / 2).toDouble()).toFloat()
        }
        // Text must end at this x. At scale 2, with width 300 and a 24-wide right icon, margin is
        // 8 and right is 268.
        var right = w
        rightIcon?.let {
            right = w - it.width - margin
            it.x = right
            it.y = Math.floor(((h - it.height) / 2).toDouble()).toFloat()
        }

        // Made on the first layout that has a theme, then reused.
        val titleLabel = titleLabel ?: TextLabel(theme.mediumFontStyle).also {
            titleLabel = it
            addChild(it)
        }
        titleLabel.setText(title ?: defaultText)
        // Clamped at zero so a narrow button gives no negative width. With x 48, right 268 and
        // margin 8, the limit is 212.
        titleLabel.setMaxWidth(Math.max(0f, right - x - margin))
        titleLabel.validate()

        val region = subtitle
        var subtitleLabel = subtitleLabel
        // The subtitle label exists only after a subtitle is first set. A later null subtitle
        // hides it instead of removing it.
        if (region != null && subtitleLabel == null) {
            subtitleLabel = TextLabel(theme.smallFontStyle)
            this.subtitleLabel = subtitleLabel
            addChild(subtitleLabel)
        }
        subtitleLabel?.isVisible = region != null
        var contentHeight = titleLabel.height
        if (region != null && subtitleLabel != null) {
            subtitleLabel.setText(region)
            subtitleLabel.setMaxWidth(Math.max(0f, right - x - margin))
            subtitleLabel.validate()
            contentHeight += subtitleLabel.height
        }
        // The title and subtitle block is centred as one unit, floored to whole pixels.
        var y = Math.floor(((h - contentHeight) / 2).toDouble()).toFloat()
        titleLabel.x = x
        titleLabel.y = y
        y += titleLabel.height
        if (region != null && subtitleLabel != null) {
            subtitleLabel.x = x
            subtitleLabel.y = y
        }
        // Runs last so labels created in this pass also get the theme colours.
        updateColors()
    }
}
