/*
 * Builds one plane from the parent traffic's sprite tree by symbol id, wraps it in an Actor, and
 * advances that actor and any attached Script on each timeline tick. doAttach subscribes the tick
 * listener, and doAttachDob builds the actor and its named light layers and adds it to the traffic
 * container. updateLight recolours the body and lights for day or night. It runs after building,
 * whenever the actor flips, and when the landscape light changes. Detaching unsubscribes from
 * ticks, cancels the script and removes the actor.
 */
package app.airport.planes

import actor.Actor
import app.landscape.LandscapePart
import app.landscape.region.context.LandscapeDelta
import lib.core.Settings
import lib.android.util.StringUtil
import rs.lib.mp.Logger
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Stage
import rs.lib.mp.display.TextureSprite as Sprite
import rs.lib.mp.Flags
import rs.lib.mp.script.Script
import rs.lib.mp.color.ColorMath
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.color.ColorUtils

class PlanePart(private val symbolId: String) : LandscapePart() {

    private lateinit var actor: Actor
    private var script: Script? = null

    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    private var lightOverlay: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite

    private val updateLightListener = LibEventListener<LibEvent> { updateLight() }

    private val tickListener = LibEventListener<LibEvent> {
        // Ticks are skipped until doAttachDob has built the actor, and forever if building it
        // failed.
        if (!::actor.isInitialized) return@LibEventListener
        val ms = context.timeline.time
        if (!Flags.isStatic) {
            // Blink the top light
            val skin = actor.content as DisplayObjectContainer
            val topLightDob = checkNotNull(skin.getChildByNameOrNull("topLight_mc"))
            // The light shows during the first 50 of every 1000 scaled milliseconds, so with
            // timeScale 1 it is lit 50 ms per second, and with timeScale 2 it is lit 100 ms every
            // 2 s.
            topLightDob.isVisible = System.currentTimeMillis().toDouble() / Settings.timeScale % 1000.0 < 50.0
        }
        actor.tick(ms)
        script?.tick(ms)
    }

    /**
     * Walks the whole subtree recursively, so labels nested at any depth get scaleX 1 when the
     * actor is flipped and -1 otherwise.
     */
    private fun flipLabels(dob: DisplayObjectContainer) {
        for (child in dob.children) {
            if (child.name == "label") {
                child.scaleX = if (actor.isFlipX) 1f else -1f
            }
            if (child.name == "tailLabel") {
                var label: DisplayObject = child as DisplayObjectContainer
                // A tailLabel uses its inner child named "label" if present, otherwise the
                // tailLabel container itself.
                label = (label as DisplayObjectContainer).getChildByNameOrNull("label") ?: label
                label.scaleX = if (actor.isFlipX) 1f else -1f
            }
            if (child is DisplayObjectContainer) {
                flipLabels(child)
            }
        }
    }

    fun flipSkin() {
        val skin = (actor.content as DisplayObjectContainer).getChildByNameOrNull("skin")
        if (skin is DisplayObjectContainer) {
            flipLabels(skin)
        }
    }

    /**
     * The grandparent is cast to PlaneTraffic, so this part must sit two levels below a
     * PlaneTraffic.
     */
    val planesPart: PlaneTraffic get() = checkNotNull(parent).parent as PlaneTraffic

    fun getActor(): Actor = actor

    override fun doAttach() {
        context.timeline.tickEvent.add(tickListener)
    }

    override fun doAttachDob() {
        val traffic = checkNotNull(parent).parent as PlaneTraffic
        // Planes can only be built once the parent PlaneTraffic has loaded its sprite tree; calling
        // this earlier throws instead of building a partial plane.
        val spriteTree = traffic.spriteTree ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = spriteTree.buildDobForName(symbolId)
        // On failure the actor stays uninitialized and nothing is added to the container.
        if (dob == null) {
            Logger.logSevere("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }
        actor = Actor(dob)
        actor.data = this
        body = spriteTree.buildChildTree(dob as DisplayObjectContainer, "body_mc") as Sprite
        top = spriteTree.buildChildTree(dob, "top")
        topLight = spriteTree.buildChildTree(dob, "topLight_mc")
        tailSpot = spriteTree.buildChildTree(dob, "tailSpot_mc")
        cabinLight = spriteTree.buildChildTree(dob, "cabinLight_mc") as Sprite?
        closeWingLight = spriteTree.buildChildTree(dob, "closeWingLight_mc") as Sprite
        val topLightDob = checkNotNull(spriteTree.buildChildTree(dob, "topLight_mc"))
        topLightDob.isVisible = !topLightDob.isVisible

        // The actor's width is taken from the body sprite alone.
        actor.width = body.width

        traffic.container.addChild(actor)

        closeWingLight.isVisible = false
        cabinLight?.isVisible = false

        // Flipping swaps the wing light between green and red, so the lights must be recomputed on
        // every flip.
        actor.onFlipX.add(updateLightListener)
        updateLight()
    }

    override fun doDetach() {
        context.timeline.tickEvent.remove(tickListener)
        script?.cancel()
        script = null
        if (::actor.isInitialized) actor.parent?.removeChild(actor)
    }

    /**
     * Throws if this part has no dob or the dob has no parent.
     */
    override fun doDetachDob() {
        val dob = checkNotNull(this.dob)
        checkNotNull(dob.parent).removeChild(dob)
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Other context changes leave the lighting alone.
        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        script?.isPlay = play
    }

    fun isBoing1(): Boolean = StringUtil.match(symbolId, "Boing1")

    fun setScript(script: Script) {
        this.script?.cancel()
        this.script = script
        // The new script inherits the part's current play state before starting, so a paused part
        // starts its script paused.
        script.isPlay = isPlay
        script.start()
    }

    fun setLightOverlay(lightOverlay: DisplayObject?) {
        this.lightOverlay = lightOverlay
    }

    fun updateLight() {
        // Lights depend on the context and the built actor, so nothing is done before attachment.
        if (!isAttached) return

        val skin = actor.content as DisplayObjectContainer
        val nowRadius = 200f
        val isNight = context.sky.isNight()
        // The body, top, light overlay and skin all get the same 200 radius distance colour
        // transform.
        setDistanceColorTransform(body, nowRadius)
        top?.let { setDistanceColorTransform(it, nowRadius) }
        lightOverlay?.let { setDistanceColorTransform(it, nowRadius) }
        skin.getChildByNameOrNull("skin")?.let { setDistanceColorTransform(it, nowRadius) }

        // lightColor is the shared Stage vector, filled by drawSky on the next line.
        val lightColor = Stage.getInstance().v2
        context.drawSky(lightColor, 200f, "light")

        topLight?.let {
            it.isVisible = isNight
            if (isNight) {
                ColorUtils.apply(it, lightColor)
            }
        }

        // The tail spot follows night visibility, but its light_mc and mask_mc children are always
        // hidden here, and both must exist or checkNotNull throws.
        tailSpot?.let {
            it.isVisible = isNight
            val tailLight = it as DisplayObjectContainer
            val light = checkNotNull(tailLight.getChildByNameOrNull("light_mc"))
            val mask = checkNotNull(tailLight.getChildByNameOrNull("mask_mc"))
            light.isVisible = false
            mask.isVisible = false
        }

        cabinLight?.let {
            it.isVisible = isNight
            if (isNight) {
                setDistanceColorTransform(it, 200f, "light")
            }
        }

        closeWingLight.isVisible = isNight
        // Green when not flipped and red when flipped, then tinted by ColorMath.multiply before
        // being applied to the wing light.
        val color = if (!actor.isFlipX) 0x00ff00 else 0xff0000
        val colorVector = Stage.getInstance().v2
        ColorMath.setColor(colorVector, color)
        ColorMath.multiply(colorVector, lightColor)
        ColorUtils.apply(closeWingLight, colorVector)
    }
}
