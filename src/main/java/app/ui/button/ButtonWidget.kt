/*
 * Implements a touchable button that shows a swappable background skin, an optional icon sprite
 * and an optional text label, and fires clickSignal when a press ends on it or a key action
 * arrives. Touch events from onMotion move the button between STATE_UP and STATE_DOWN through
 * setState, which marks the skin dirty, updates pressed feedback, fires stateSignal and
 * invalidates. The display tree itself only changes later in doLayout, which swaps the skin,
 * reattaches the icon, measures the button and places icon and label by alignment and RTL. Icon
 * and label colors come from explicit overrides or from keys resolved through the stage's
 * uiManager, and are reapplied when its events fire or focus changes. Listeners on uiManager and
 * onMotion exist only while the button is on stage, and an optional HudConflict dims an AlphaSkin
 * default skin by world position.
 */
package app.ui.button

import lib.android.util.PathUtils
import rs.lib.mp.font.FontSpec
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.event.EventFlow
import rs.lib.mp.locale.ErrorStrings
import lib.android.event.EventDispatcher
import rs.lib.android.KeyEventArgs
import app.core.render.text.TextLabel
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.max

open class ButtonWidget : UiControl() {
    @JvmField
    var clickSignal: EventFlow<LibEvent> = EventFlow<LibEvent>()
    @JvmField
    var propagateTouch = false
    private var gap: Float = 0f
    private var paddingLeft: Float = 0f
    private var paddingTop: Float = 0f
    private var paddingRight: Float = 0f
    private var paddingBottom: Float = 0f
    private var alphaKey: String? = null
    private var colorKey: String? = null
    /**
     * Goes up by one for each key set to a non-null value and down by one for each key cleared,
     * via updateTextListener; colorListener stays registered while it is not zero. Replacing one
     * non-null key with another non-null key counts again.
     */
    private var textSetCount = 0
    private var hudConflict: HudConflict? = null
    private val touchListener: LibEventListener<AbstractEvent>
    private val colorListener: LibEventListener<LibEvent>
    private val hudConflictListener: LibEventListener<LibEvent>
    private var label: TextLabel? = null
    private var text: String? = null
    @JvmField
    var stateSignal: EventFlow<LibEvent> = EventFlow<LibEvent>()
    /**
     * Holds STATE_UP or STATE_DOWN.
     */
    private var state = STATE_UP
    /**
     * Set by setState and the skin setters; doLayout calls updateSkin when it is set or everything
     * is invalid.
     */
    private var skinDirty = false
    private var contentDirty = false
    private var alignment = ALIGN_CENTER
    /**
     * -1 means no explicit color, so the colorKey lookup may supply one.
     */
    private var colorOverride = -1
    /**
     * NaN means no explicit alpha, so the alphaKey lookup may supply one.
     */
    private var alphaOverride = Float.NaN
    /**
     * The skin actually attached at child index 0; the other three skins are only candidates
     * chosen by updateSkin.
     */
    private var currentSkin: DisplayObject? = null
    private var defaultSkin: DisplayObject? = null
    private var pressedSkin: DisplayObject? = null
    private var focusedSkin: DisplayObject? = null
    /**
     * When true, a pressed button keeps its default skin and doLayout turns it half a turn
     * instead.
     */
    private var rotateOnPress = false
    lateinit var fontStyle: FontSpec
    /**
     * content is what setContent requested; attachedContent is what updateContent has put into
     * contentHolder, and the two differ until the next layout.
     */
    private var content: TextureSprite? = null
    private var attachedContent: TextureSprite? = null
    /**
     * Created on the first non-null content and kept afterwards; applyColors tints this container.
     */
    private var contentHolder: DisplayObjectContainer? = null
    private var enabled = true


    init {

        // Without this the button would not receive the touch events that touchListener handles.
        setInteractive(true)
        touchListener = object : LibEventListener<AbstractEvent> {
            override fun onEvent(value: AbstractEvent?) {
                val event = value as AbstractEvent
                // A disabled button ignores down, move and up, but still gets its handled flag
                // from propagateTouch below.
                if (this@ButtonWidget.enabled) {
                    if (event.isDown) {
                        // Down and up are marked consumed; move is not.
                        event.consumed = true
                        onTouchBegan(event)
                    } else if (event.isMove) {
                        onTouchMove()
                    } else if (event.isUp) {
                        event.consumed = true
                        onTouchEnd(event)
                    }
                }
                event.handled = propagateTouch
            }
        }
        colorListener = object : LibEventListener<LibEvent> {
            override fun onEvent(value: LibEvent?) {
                updateColor()
            }
        }
        hudConflictListener = object : LibEventListener<LibEvent> {
            override fun onEvent(value: LibEvent?) {
                reflectHudConflict()
            }
        }
    }

    /**
     * Detaches the previously attached sprite and attaches the requested one; setting content to
     * null removes the old sprite but keeps the empty holder. Colors are reapplied only when a new
     * sprite is attached.
     */
    private fun updateContent() {
        contentDirty = false
        val newContent = this.content
        val oldContent = attachedContent
        if (oldContent != null) {
            // The holder exists whenever something was attached, because it is created before the
            // first attach.
            checkNotNull(contentHolder).removeChild(oldContent)
        }
        attachedContent = newContent
        if (newContent !== null) {
            var holder = contentHolder
            if (holder == null) {
                holder = DisplayObjectContainer()
                addChild(holder)
                contentHolder = holder
            }
            holder.addChild(newContent)
            applyColors()
        }
    }

    /**
     * Resolves icon color and alpha: the explicit override first, then the keyed value, and focus
     * forces white at full alpha. Color tints contentHolder and alpha goes on the sprite; a color
     * of -1 or a NaN alpha leaves that property untouched. Example: override -1, key resolving to
     * 0x336699, not focused gives the holder 0x336699. Without a stage it returns early;
     * doStageAdded reapplies through updateColor.
     */
    private fun applyColors() {
        if (attachedContent == null) return
        val stage = stage ?: return
        val um = stage.uiManager
        var color = colorOverride
        var alpha = alphaOverride
        // explicit values win over the ones looked up by key
        val colorKey = this.colorKey
        if (colorKey != null) {
            val keyColor = um.getColor(colorKey)
            if (color == -1 && keyColor != -1) {
                color = keyColor
            }
        }
        val alphaKey = this.alphaKey
        if (alphaKey != null) {
            val keyAlpha = um.getAlpha(alphaKey)
            if (alpha.isNaN() && !keyAlpha.isNaN()) {
                alpha = keyAlpha
            }
        }
        if (_isFocused) {
            color = 0xffffff
            alpha = 1f
        }
        if (color != -1) {
            checkNotNull(contentHolder).setColorLight(color)
        }
        if (!alpha.isNaN()) {

            checkNotNull(attachedContent).setAlpha(alpha)
        }
    }

    /**
     * Label colors use only the keyed values, not colorOverride or alphaOverride; a null key is
     * passed to getColor and getAlpha as is.
     */
    private fun applyLabelColors() {
        val lbl = label ?: return
        val stage = stage ?: return
        val um = stage.uiManager

        var color = um.getColor(colorKey)
        var alpha = um.getAlpha(alphaKey)
        if (_isFocused) {
            color = 0xffffff
            alpha = 1f
        }
        if (color != -1) lbl.setColor(color)
        if (!alpha.isNaN()) lbl.setAlpha(alpha)
    }

    /**
     * Example: colorKey "a" gives count 1 and adds the listener, alphaKey "b" gives 2, clearing
     * colorKey gives 1, clearing alphaKey gives 0 and removes it. Off stage the count still
     * changes but registration is left to doStageAdded and doStageRemoved, which check the count.
     */
    private fun updateTextListener(key: String?) {
        textSetCount += (if (key == null) -1 else 1)
        val stage = stage ?: return
        val um = stage.uiManager
        if(textSetCount == 1 && key != null) {
            um.events.addListener(colorListener)
        } else if(textSetCount == 0) {
            um.events.removeListener(colorListener)
        }
    }

    /**
     * Returns a held press to up without firing clickSignal or onPress.
     */
    private fun cancelPress() {
        if (PathUtils.isEqual(state, STATE_DOWN)) {
            setState(STATE_UP)
        }
    }

    private fun onTouchBegan(event: AbstractEvent) {
        setState(STATE_DOWN)
        event.handled = true
    }

    /**
     * An up without a prior down only marks the event handled. A click needs the down state, a
     * type other than 3 and isHit at release; onPress runs before clickSignal fires.
     */
    private fun onTouchEnd(event: AbstractEvent) {
        if (!PathUtils.isEqual(state, STATE_DOWN)) {
            event.handled = true
            return
        }
        setState(STATE_UP)
        // type 3 ends the press without a click
        if (event.type == 3) {
            return
        }
        if (isHit) {
            onPress()
            clickSignal.fire()
        }
    }

    private fun onTouchMove() {
        // Re-evaluates the pressed look as the touch leaves or re-enters the button, without
        // changing state.
        reflectPress()
    }

    /**
     * Only a default skin that is an AlphaSkin with non-zero skinAlpha is dimmed. Runs on conflict
     * dispatcher events, when a conflict is set and after each world transform update.
     */
    private fun reflectHudConflict() {
        val conflict = hudConflict ?: return
        val skin = defaultSkin
        if (skin !is AlphaSkin) return
        if (skin.skinAlpha == 0f) return
        val threshold = conflict.threshold
        // dimmed while the bottom edge reaches below the threshold; -1 means no threshold
        val dimmed = if (threshold.toFloat() != -1f) {
            // worldTransform[5] is taken as the vertical translation, so the check is on the
            // bottom edge in world space. For example, y 500 + height 60 = 560 against a threshold
            // of 540 gives dimmed.
            worldTransform[5] + height > threshold
        } else {
            false
        }
        skin.setDimmed(dimmed)
    }

    private fun reflectPress() {
        // The pressed look needs both the down state and a current hit, so moving off the button
        // releases the look while state stays down.
        if (currentSkin is IPressable) (currentSkin as IPressable).setPressed(state == STATE_DOWN && this.isHit)
    }

    private fun setState(state: Int) {
        // Repeated calls with the same state do nothing, so stateSignal fires only on real
        // transitions.
        if (this.state == state) return
        this.state = state
        skinDirty = true
        reflectPress()
        stateSignal.fire()
        invalidate()
    }

    private fun updateColor() {
        applyColors()
        applyLabelColors()
    }

    private fun updateSkin() {
        skinDirty = false
        // Down without rotateOnPress picks pressedSkin, falling back to defaultSkin; focus then
        // replaces the choice with focusedSkin when one is set.
        var skin = if (state == STATE_DOWN && !rotateOnPress) {
            pressedSkin ?: defaultSkin
        } else {
            defaultSkin
        }
        if (_isFocused) {
            if (focusedSkin != null) skin = focusedSkin
        }
        val oldSkin = currentSkin
        if (oldSkin === skin) return
        if (oldSkin != null) removeChild(oldSkin)
        currentSkin = skin
        if (skin != null) {
            // Index 0 keeps the skin behind the icon holder and label added after it.
            addChildAt(skin, 0)
        }
    }

    /**
     * Measures only the axes without an explicit size; returns false without measuring when both
     * are explicit, otherwise the result of setSizeInternal.
     */
    private fun updateLayoutSize(): Boolean {
        var initWidth = explicitWidth.isNaN()
        var initHeight = explicitHeight.isNaN()
        if (!initWidth && !initHeight) return false
        var w = 0f
        var h = 0f
        val icon = attachedContent
        // The icon's width counts when width is measured, its height always, so with an explicit
        // width and free height the button is still as tall as the icon. Example: icon 24x24, gap
        // 4, label 50x18, padding 8 on all sides gives 94x40.
        if (icon != null) {
            if (initWidth) w += icon.width + gap
            h = icon.height
        }
        val lbl = label
        if (lbl != null) {
            if (initWidth) {
                w += lbl.width
            }
            if (initHeight) {
                h = max(h, lbl.height)
            }
        }
        return setSizeInternal(w + (paddingLeft + paddingRight), h + (paddingTop + paddingBottom), false)
    }

    /**
     * Compared by identity, so an equal string in a new instance still counts as a change. Off
     * stage no label is created here; doStageAdded creates it, and null text is shown as an empty
     * string.
     */
    fun setText(text: String?) {
        if (this.text === text) return
        this.text = text
        var lbl = label
        if (lbl == null && stage != null) {
            lbl = ensureLabel()
        }
        lbl?.setText(this.text ?: "")
        invalidate()
    }

    override fun doKeyAction(e: KeyEventArgs) {
        // A key action clicks at once, with no state change and no onPress call.
        super.doKeyAction(e)
        e.consumed = true
        clickSignal.fire()
    }

    override fun doLayout() {
        // Skin and content are rebuilt before measuring so updateLayoutSize sees the attached
        // icon.
        if (isAllInvalid || skinDirty) updateSkin()
        if (contentDirty) updateContent()
        updateLayoutSize()
        var skin = currentSkin
        if (skin != null) {
            // The skin is stretched to the button's actual size before it is placed.
            DisplayObjectUtil.INSTANCE.setDobSize(skin, actualWidth, actualHeight)
            if (skin is AlphaSkin) skin.apply()
            if (rotateOnPress && PathUtils.isEqual(
                    this.state,
                    STATE_DOWN
                )
            ) {
                // Position and pivot both sit at the floored centre, so the half turn keeps the
                // skin in place; a 95x41 button gives 47 and 20.
                skin.x = floor(this.width.toDouble() / 2.0).toFloat()
                skin.y = floor(height.toDouble() / 2.0).toFloat()
                skin.pivotX = floor(width.toDouble() / 2.0).toFloat()
                skin.pivotY = floor(height.toDouble() / 2.0).toFloat()
                skin.setRotation(PI.toFloat())
            } else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.setRotation(0f)
            }
        }
        var lbl = label
        var rtl = this.supportsRtl && ErrorStrings.rtlEnabled
        var x = 0f
        var y = 0f
        var icon = attachedContent
        if (icon != null) {
            // Left places the icon at paddingLeft, or under RTL against the right edge less
            // paddingRight; center centres it on the full width, ignoring padding.
            if (PathUtils.isEqual(alignment, ALIGN_LEFT)) {
                x = paddingLeft
                if (rtl) x = width - icon.width - paddingRight
            } else if (PathUtils.isEqual(alignment, ALIGN_CENTER)) {
                x = width / 2 - icon.width / 2
            }
            if (PathUtils.isEqual(alignment, ALIGN_RIGHT)) {
                if (lbl == null) throw IllegalStateException("Required value was null.")
                // Right places the icon after the label: padding 8, label 50 and gap 4 put it at
                // 62. This needs a label.
                x = paddingLeft + lbl.width + gap
            }
            // Vertical centring uses the full height, not the padded area; both coordinates are
            // floored to whole pixels.
            y = height / 2 - icon.height / 2
            icon.x = floor(x.toDouble()).toFloat()
            icon.y = floor(y.toDouble()).toFloat()
        }
        if (lbl != null) {
            // next to an icon the label starts from the icon's x unless placed beside it
            var xpos = x
            var ypos = paddingTop
            if (icon != null) {
                // Left puts the label after the icon, or before it under RTL; right puts it at
                // paddingLeft ahead of the icon.
                if (PathUtils.isEqual(alignment, ALIGN_LEFT)) {
                    xpos = icon.x + icon.width + gap
                    if (rtl) {
                        xpos = icon.x - gap - lbl.width
                    }

                } else if (PathUtils.isEqual(alignment, ALIGN_RIGHT)) {
                    xpos = paddingLeft
                }
            } else {
                // Without an icon the label starts at paddingLeft, is centred on the full width,
                // or sits flush with the right edge with no right padding.
                xpos = paddingLeft
                if (PathUtils.isEqual(alignment, ALIGN_CENTER)) {
                    xpos = width / 2 - lbl.width / 2
                }
                if (PathUtils.isEqual(alignment, ALIGN_RIGHT)) {
                    xpos = width - lbl.width
                }
            }
            // Centres within the padded area: height 40, label 18 and padding 8 top and bottom
            // give 8 + (40 - 18 - 16) / 2 = 11.
            ypos = ypos + (actualHeight - lbl.height - paddingTop - paddingBottom) / 2
            lbl.x = floor(xpos.toDouble()).toFloat()
            lbl.y = floor(ypos.toDouble()).toFloat()
        }
    }

    override fun doStageAdded() {
        // The colorListener is re-added when any key is counted, a label is created for text set
        // while off stage, and colors are applied now that uiManager can be reached.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val um = stage.uiManager
        if(textSetCount != 0) um.events.addListener(colorListener)
        super.doStageAdded()
        val text = this.text
        if (text != null) {
            ensureLabel().setText(text)
        }
        onMotion.addListener(touchListener)
        updateColor()
    }

    override fun doStageRemoved() {
        // Mirrors doStageAdded, removing both listeners before the superclass handles removal.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val um = stage.uiManager
        if(textSetCount != 0) um.events.removeListener(colorListener)
        onMotion.removeListener(touchListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        // A drag cancels a held press so releasing afterwards cannot click.
        super.dragged()
        cancelPress()
    }

    fun getDefaultSkin(): DisplayObject? {
        return defaultSkin
    }

    fun getState(): Int {
        return state
    }

    fun getContent(): TextureSprite? {
        return content
    }

    override val isFocused: Boolean
        get() = super.isFocused

    fun getLabel(): TextLabel? {
        return label
    }

    /**
     * Hook for subclasses, called just before clickSignal on a touch click only.
     */
    open protected fun onPress() {

    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        // Dimming depends on the world position, so it is re-evaluated after each transform
        // update.
        reflectHudConflict()
    }

    /**
     * Creates the label on first use with fontStyle, which must be set by then, shows the current
     * text and label colors, and invalidates so layout places it.
     */
    fun ensureLabel(): TextLabel {
        var lbl = label
        if (lbl == null) {
            lbl = TextLabel(fontStyle)
            addChild(lbl)
            label = lbl
            lbl.setText(this.text ?: "")
            applyLabelColors()
            invalidate()
        }
        return lbl
    }

    fun setAlphaKey(key: String?) {
        // Each change adjusts textSetCount, which controls colorListener registration.
        if (alphaKey == key) return
        alphaKey = key
        updateTextListener(key)
    }

    fun setColorKey(key: String?) {
        if (colorKey == key) return
        colorKey = key
        updateTextListener(key)
    }

    /**
     * No same-value check, so every call schedules a reattach in the next layout.
     */
    fun setContent(content: TextureSprite?) {
        this.content = content
        contentDirty = true
        invalidate()
    }

    fun setGap(value: Float) {
        if (gap == value) return
        gap = value
        invalidate()
    }

    fun setAlignment(value: Int) {
        if (alignment == value) return
        alignment = value
        invalidate()
    }

    /**
     * Applied at once without layout, and only to the icon, not the label.
     */
    fun setColorOverride(color: Int) {
        if (colorOverride == color) return
        colorOverride = color
        applyColors()
    }

    fun setDefaultSkin(skin: DisplayObject?) {
        if (defaultSkin === skin) return
        defaultSkin = skin
        skinDirty = true
        invalidate()
    }

    /**
     * Besides the interactive flag, touchListener also ignores events while disabled.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        setInteractive(value)
        invalidate()
    }

    override fun setFocused(value: Boolean) {
        // Recolors for focus at once; applyColors and applyLabelColors both force white at full
        // alpha while focused.
        super.setFocused(value)
        updateColor()
    }

    /**
     * No same-value check, so every call marks the skin dirty.
     */
    fun setFocusedSkin(skin: DisplayObject?) {

        focusedSkin = skin
        skinDirty = true
        invalidate()
    }

    /**
     * Moves hudConflictListener from the old dispatcher to the new one and evaluates dimming once.
     * Clearing the conflict leaves the skin's current dimming as it is.
     */
    fun setHudReadConflict(conflict: HudConflict?) {
        val oldConflict = hudConflict
        if (oldConflict === conflict) return
        if (oldConflict != null) {
            val dispatcher: EventDispatcher<LibEvent>? = oldConflict.dispatcher
            if (dispatcher != null) {
                dispatcher.removeListener(hudConflictListener)
            }
        }
        hudConflict = conflict
        if (conflict == null) return
        conflict.dispatcher.addListener(hudConflictListener)
        reflectHudConflict()
    }

    /**
     * Replaces the label and gives the new one the current text; invalidateAll makes doLayout run
     * updateSkin too. Label colors are not applied here.
     */
    fun setLabel(newLabel: TextLabel?) {
        val oldLabel = label
        if (oldLabel != null) {
            removeChild(oldLabel)
        }
        label = newLabel
        val text = this.text
        if (text != null && newLabel != null) {
            newLabel.setText(text)
        }
        if (newLabel != null) {
            addChild(newLabel)
        }
        invalidateAll()
    }

    fun setPaddingBottom(value: Float) {
        if (paddingBottom == value) return
        paddingBottom = value
        invalidate()
    }

    fun setPaddingStart(value: Float) {
        // Under right-to-left start is the right padding; in left-to-right it is the left one.
        if (this.supportsRtl && ErrorStrings.rtlEnabled) {
            setPaddingRight(value)
        } else {
            setPaddingLeft(value)
        }
    }

    fun setPaddingLeft(value: Float) {
        if (paddingLeft == value) return
        paddingLeft = value
        invalidate()
    }

    fun setPaddingRight(value: Float) {
        if (paddingRight == value) return
        paddingRight = value
        invalidate()
    }

    /**
     * Under right-to-left the end is the left padding; in left-to-right it is the right one.
     */
    fun setPaddingEnd(value: Float) {
        if (this.supportsRtl && ErrorStrings.rtlEnabled) {
            setPaddingLeft(value)
        } else {
            setPaddingRight(value)
        }
    }

    fun setPaddingTop(value: Float) {
        if (paddingTop == value) return
        paddingTop = value
        invalidate()
    }

    companion object {
        /**
         * Alignment values compared in doLayout; the state values are held in state and returned
         * by getState.
         */
        @JvmField
        var ALIGN_LEFT: Int = 0
        @JvmField
        var ALIGN_CENTER: Int = 1
        @JvmField
        var ALIGN_RIGHT: Int = 2
        @JvmField
        var STATE_UP: Int = 1
        @JvmField
        var STATE_DOWN: Int = 2
    }
}
