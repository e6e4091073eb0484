/*
 * Builds the moon from a back disc, a body sprite and a shadow MovieClip that share 16 atlas
 * frames, and shows a phase by choosing which shadow frame to display. setPhase maps a value from
 * 0 to 1 onto a frame counted from the end and hides the shadow close to 1. setDarkSideColor tints
 * the back and the shadow together. In debug mode, each tap advances a debug phase by 0.05, with
 * the tap listener attached in doAdded and detached in doRemoved.
 */
package yo.lib.gl.stage.sky.space

import app.text.MemoryFormatter
import app.timeline.TapListener
import rs.lib.mp.Flags
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.MovieClip
import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.display.TextureSprite

class Moon(atlas: TextureAtlas) : DisplayObjectContainer() {
    private val onTap: TapListener.TapHandler
    val body: TextureSprite
    private val back: TextureSprite
    private val shadow: MovieClip
    private val tapListener = TapListener()
    private var debugMoonPhase = 0f

    init {
        name = "Moon"
        if (Flags.debug) {
            setInteractive(true)
        }
        // Frame names come from MemoryFormatter.formatIndex of each index, and checkNotNull fails
        // if any frame is missing from the atlas.
        val bodyFrames = Array(FRAME_COUNT) { checkNotNull(atlas.getTextureRegion("moon_phase_" + MemoryFormatter.formatIndex(it))) }

        var region = atlas.getTextureRegion("moon_back")
        var sprite = TextureSprite(region)
        sprite.name = "back"
        sprite.pivotX = sprite.width / 2f
        sprite.pivotY = sprite.height / 2f

        addChild(sprite)
        back = sprite

        // The body shows the last phase frame.
        region = bodyFrames[bodyFrames.size - 1]
        sprite = TextureSprite(region)
        sprite.name = "body"
        sprite.pivotX = sprite.width / 2f
        sprite.pivotY = sprite.height / 2f
        sprite.blendMode = 1
        addChild(sprite)
        body = sprite

        val shadow = MovieClip(bodyFrames)
        shadow.name = "shadow"
        shadow.pivotX = shadow.width / 2f
        shadow.pivotY = shadow.height / 2f
        shadow.setColor(0xFFFFFF)
        // The shadow is drawn 1.1 times larger than the body.
        shadow.scaleX = 1.1f
        shadow.scaleY = 1.1f
        addChild(shadow)
        this.shadow = shadow

        onTap = object : TapListener.TapHandler {
            override fun handle(e: AbstractEvent) {
                debugMoonPhase += 0.05f
                // The phase wraps back to 0 after it passes 1.02.
                if (debugMoonPhase > 1.02) {
                    debugMoonPhase = 0F
                }
                setPhase(debugMoonPhase)
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        if (Flags.debug) {
            tapListener.attach(this, onTap)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (Flags.debug) {
            tapListener.detach()
        }
    }

    fun setDarkSideColor(color: Int) {
        back.setColor(color)
        shadow.setColor(color)
    }

    fun setPhase(value: Float) {
        // Value 0 gives 17 - 1 = 16, clamped to 15; value 0.5 gives 8 - 1 = 7. Value 0.97 gives
        // -1, which hides the shadow, while 0.95 also gives -1 but shows frame 0.
        var index = ((1 - value) * (FRAME_COUNT + 1)).toInt() - 1
        if (index == FRAME_COUNT) index--
        var visible = true
        if (index < 0) {
            if (value > .95) visible = false
            index = 0
        }

        shadow.visible = visible
        if (visible) {
            shadow.gotoFrame(index)
        }
    }

    fun setShadowRotation(value: Float) {
        shadow.rotation = value
    }

    companion object {
        private const val FRAME_COUNT = 16
    }
}
