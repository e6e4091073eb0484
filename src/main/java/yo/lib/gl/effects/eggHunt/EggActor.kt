/*
 * Places a tappable Easter egg symbol in a landscape, built from the shared landscape textures for
 * the key "EasterEggSymbol". The actor is shown only while its egg is not found and the landscape
 * context has day enabled, and it rechecks this whenever the egg changes. A tap marks the egg
 * found, hides it and plays a bell panned to the egg's screen position. Lighting is redrawn from
 * the sky when the actor is added and on light changes, and doDispose removes the listeners that
 * init added.
 */
package yo.lib.gl.effects.eggHunt

import app.core.textures.CoreView
import app.landscape.LandscapeView
import app.landscape.region.context.LandscapeDelta
import app.timeline.TapListener
import n.e.j.b.c.egg.Egg
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.PointF
import rs.lib.mp.device2.DeviceMetrics
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import yo.lib.gl.stage.landscape.LandscapeActor

class EggActor(
        /**
         * Gives access to the Egg model
         */
        val egg: Egg,
        landscapeView: LandscapeView
) : LandscapeActor(
        landscapeView,
        checkNotNull(CoreView.getInstance().coreTexturesRepo.landscapeShareTask.helper).buildDobForKey("EasterEggSymbol")
) {
    private val colorLayer: DisplayObject
    private val spots: DisplayObject
    private val outline: DisplayObject
    private val tapListener = TapListener()

    private val onEggChange = object : LibEventListener<Any> {
        override fun onEvent(value: Any?) {
            // Runs on every egg change, so a reset egg can reappear if day is enabled.
            setVisible(!egg.getFound() && landscapeView.context.isDayEnabled2)
        }
    }

    private val handleTap = object : TapListener.TapHandler {
        override fun handle(e: AbstractEvent) {
            egg.setFound(true)
            setVisible(false)
            makeTapSound()
        }
    }

    private val onLandscapeContextChange = object : LibEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            if (isDisposed) return
            // Both casts throw if the event carries no LandscapeDelta; the isDisposed guard skips
            // events that arrive after disposal.
            val delta = (value as DeltaEvent).delta as LandscapeDelta
            if (delta.allChanged || delta.lightChanged) {
                updateLight()
            }
        }
    }

    init {
        name = "egg"
        autodispose = true
        // The size scales with density; at density 2 it is (160 * 2 * 0.3) = 96 px square for both
        // size and hit area.
        val px = (160 * DeviceMetrics.getScreenDensity() * 0.3f).toInt()
        autoSizeAndHitArea(px, px)

        egg.getChangedSignal().add(onEggChange)

        colorLayer = getContainer().getChildByName("colorLayer")
        colorLayer.setColorLight(egg.getPrimaryColor())
        spots = getContainer().getChildByName("spots")
        // The spots layer follows the egg's enabled flag, while the color layers take its primary
        // and secondary colors.
        spots.setVisible(egg.getEnabled())
        spots.setColorLight(egg.getSecondaryColor())
        outline = getContainer().getChildByName("outline")
        outline.setVisible(false)

        val landscapeContext = landscapeView.context
        setVisible(!egg.getFound() && landscapeContext.isDayEnabled2)
        tapListener.attach(this, handleTap)
        setInteractive(true)
        landscapeContext.changeEvents.add(onLandscapeContextChange)
    }

    private fun makeTapSound() {
        val landscapeContext = landscapeView.context
        // Without a sound script, the tap stays silent and the egg is still marked found.
        val cancelable = landscapeContext.getSoundScript() ?: return
        // Maps the horizontal screen position to -1 at the left edge, 0 at the center and 1 at the
        // right; for example, 300 of 600 px gives 0.
        val panorama = screenX / landscapeView.getWidth() * 2 - 1
        cancelable.startSound("yolib/bike_bell-01", 0.2f, panorama, 0)
    }

    private fun updateLight() {
        // The sky tints the color transform for the actor's distance, and applying it pushes the
        // result to the display object.
        val cxf = requestColorTransform()
        landscapeView.context.drawSky(cxf, distance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        updateLight()
    }

    override fun doDispose() {
        egg.getChangedSignal().remove(onEggChange)
        tapListener.detach()
        landscapeView.context.changeEvents.remove(onLandscapeContextChange)
        super.doDispose()
    }

    fun setLandscapeVectorCoordinates(container: DisplayObjectContainer, x: Float, y: Float) {
        // The point is scaled first, then moved from land-part local space to global space and
        // into the container's space; for example, scale 2 turns (10, 5) into (20, 10) before the
        // conversion.
        val scale = getLandscapeVectorScale()
        val p = PointF(x * scale, y * scale)
        checkNotNull(landscapeView.landPart.dob).localToGlobal(p, p)
        container.globalToLocal(p, p)
        worldX = p.x
        worldY = p.y
    }

    fun setOutlineVisible(visible: Boolean) {
        outline.setVisible(visible)
    }
}
