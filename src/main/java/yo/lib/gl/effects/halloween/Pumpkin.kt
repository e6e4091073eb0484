/*
 * A landscape actor that draws a pumpkin, switching between a day sprite and a glowing night
 * container, and tints them with sky colours taken from the landscape context. The constructor
 * builds both sprites from the shared landscape sprite tree. It then subscribes to context change
 * events and taps, and applies the lighting once; doDispose removes both subscriptions. A tap at
 * night toggles the lamp and plays a switch sound, while a tap by day plays a random dog sound
 * panned by screen position. While the night container is visible, each tick animates its alpha
 * with a triangular flicker whose length and speed are re-randomized every cycle.
 */
package yo.lib.gl.effects.halloween

import app.core.textures.CoreView
import app.landscape.LandscapeView
import app.landscape.region.context.LandscapeDelta
import app.timeline.TapListener
import rs.lib.mp.Flags
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.device2.DeviceMetrics
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.landscape.LandscapeActor
import kotlin.math.abs

class Pumpkin(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {
    private val dayOb: DisplayObject
    private val nightOb: DisplayObjectContainer
    private val nightBodyOb: DisplayObject
    private val nightInnerGlowOb: DisplayObject
    /**
     * Runs from 0 up to glowPhaseMax and then restarts; glowPhaseSpeed is phase units per
     * millisecond of tick delta.
     */
    private var glowPhase = 0f
    private val angryTapSoundNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
    /**
     * Nothing resets this flag at daybreak, so a lamp switched off at night stays off the next
     * night until it is tapped again.
     */
    private var isLightOn = true
    private var glowPhaseMax: Float = 1f
    private var glowPhaseSpeed = 0.001f
    private val ct = ColorTransform.create()
    private val airCt = ColorTransform.create()
    private val tempPoint = PointF()
    private val tapListener = TapListener()
    private val handleTap = object: TapListener.TapHandler {
        override fun handle(e: AbstractEvent) {
            this@Pumpkin.handleTap()
        }
    }

    private val onLandscapeContextChange = object: LibEventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            // Change events that arrive after disposal are ignored, so no update touches a
            // disposed actor.
            if (this@Pumpkin.isDisposed) {
                return
            }
            val delta = (e as DeltaEvent).delta as LandscapeDelta
            if (delta.allChanged || delta.lightChanged) {
                this@Pumpkin.updateLight()
            }
        }
    }

    init {
        name = "pumpkin"
        setInteractive(true)
        val size = PointF()
        DisplayObjectUtil.computeOutPoint(this, size)
        this.width = size.x
        this.height = size.y
        val contentWidth = size.x
        // The hit rectangle is at least 30 density-scaled pixels on each side and centred on the
        // origin; with density 2 and content 20x80 it becomes 60x80 starting at (-30, -40).
        size.x = contentWidth.coerceAtLeast(DeviceMetrics.getScreenDensity() * 30)
        size.y = size.y.coerceAtLeast(DeviceMetrics.getScreenDensity() * 30)
        this.setHitRect(Rectangle(-size.x / 2, -size.y / 2, size.x, size.y))
        // checkNotNull throws IllegalStateException when the shared helper is absent, so the
        // pumpkin can only be built after the landscape textures are loaded.
        val spriteTree = checkNotNull(CoreView.getInstance().coreTexturesRepo.landscapeShareTask.helper)
        dayOb = (spriteTree.buildDobForKey("PumpkinDay") as TextureSprite).apply {
            name = "day"
        }
        val day = dayOb
        container.addChild(day)

        nightOb = spriteTree.buildDobForKey("PumpkinNight") as DisplayObjectContainer
        nightOb.name = "night"
        container.addChild(nightOb)

        // A missing child makes these non-null casts throw, so the night tree must contain
        // children named "body" and "innerGlow".
        nightBodyOb = nightOb.getChildByNameOrNull("body") as DisplayObject
        nightInnerGlowOb = nightOb.getChildByNameOrNull("innerGlow") as DisplayObject

        tapListener.attach(this, handleTap)
        landscapeView.context.changeEvents.add(onLandscapeContextChange)
        // Applies the current sky at once instead of waiting for the first change event.
        updateLight()
    }

    private fun handleTap() {
        val context = landscapeView.context
        // Only a night tap changes the lamp; a day tap just picks one of the four dog sounds.
        if (context.sky.isNight()) {
            isLightOn = !isLightOn
            updateLight()
            makeSound("light_switch_1")
            return
        }
        makeSound(RandomUtil.randomItem(angryTapSoundNames))
    }

    private fun makeSound(name: String) {
        val context = landscapeView.context
        val rep = context.getSoundScript() ?: return
        val pt = tempPoint
        // Only x matters, because panning uses the x of the actor's origin.
        pt.x = 0.0f
        val worldPt = localToGlobal(pt)
        val localPt = landscapeView.container.globalToLocal(worldPt)
        // Pan from -1 at the left edge of the landscape to 1 at the right edge
        val panning: Float
        // For example, x = 300 in a landscape 1200 wide gives 0.25 * 2 - 1 = -0.5.
        panning = (localPt.x / landscapeView.width) * 2 - 1
        rep.startSound("yolib/" + name, 0.2f, panning, 0)
    }

    private fun updateLight() {
        val landscapeView = landscapeView
        if (landscapeView.isDisposed) {
            if (Flags.isDebug) {
                throw RuntimeException("Landscape is already disposed, landscape=${this.landscapeView.landscape}")
            }
            return
        }
        // Without a projector, nothing is tinted and the visibility of the night container is left
        // as it is.
        if (!landscapeView.hasProjector) return
        val projector = landscapeView.projector
        val context = landscapeView.context
        val isLit = context.sky.isNight() && isLightOn
        var distance = this.distance
        // A NaN distance falls back to worldZ divided by the projector scale.
        if (distance.isNaN()) distance = (worldZ / projector.scale)
        // ct holds the plain sky tint for the day sprite, and airCt holds the "light" variant used
        // for the lit night container.
        context.drawSky(ct, distance)
        context.drawSky(airCt, distance, "light")

        dayOb.colorTransform = ct
        // Hiding the night container also stops the flicker, because tick returns early while it
        // is invisible.
        nightOb.isVisible = isLit
        if (isLit) nightOb.colorTransform = airCt
    }

    override fun doDispose() {
        landscapeView.context.changeEvents.remove(onLandscapeContextChange)
        tapListener.detach()
        super.doDispose()
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        if (!nightOb.isVisible) return
        // Flicker the night glow with a randomized phase length and speed
        glowPhase += glowPhaseSpeed * delta
        if (glowPhase > glowPhaseMax) {
            glowPhase = 0f
            // The new cycle length lies between 0.5 and 1.0 (0.5 to 1.3, capped at 1), and the
            // speed lies between 0.05 and 0.45 per second.
            glowPhaseMax = 1.0.coerceAtMost(Math.random() * 0.8 + 0.5).toFloat()
            glowPhaseSpeed = ((0.05f + 0.4f * Math.random()) / 1000f).toFloat()
        }
        // glow rises linearly from 0 to glowPhaseMax at mid-cycle and then falls back; with max 1
        // and phase 0.25, glow = 0.5, body alpha = 0.5 and inner glow alpha = 0.8.
        val glow = (glowPhaseMax - abs(glowPhase - glowPhaseMax / 2) * 2).toDouble()
        nightBodyOb.alpha = 1.0.coerceAtMost(0.6 * glow + 0.2).toFloat()
        nightInnerGlowOb.alpha = 1.0.coerceAtMost(glow * 0.8 + 0.4).toFloat()
    }
}
