package yo.lib.gl.stage.landscape.parts

import app.landscape.region.context.LandscapeDelta
import app.landscape.LandscapePart
import lib.android.event.EventDispatcher
import app.timeline.TapListener
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rectangle

open class StaticObjectPart(id: String, distance: Float) : LandscapePart(id) {

    /**
     * Hit area for taps, not applied when null.
     */
    var hitRect: Rectangle? = null

    /**
     * Object interactive or not.
     * If true, allows to handle onTap event
     */
    @JvmField
    var interactive = false

    /**
     * If true, always covered by snow.
     */
    var snowAlways = false

    /**
     * Covered by snow only in winter.
     * false by default.
     */
    @JvmField
    var snowInWinter = false

    val onTap = EventDispatcher<AbstractEvent>()

    /**
     * Type of material, used for the distance color transform.
     */
    var material: String = "ground"

    private val tapListener = TapListener()

    private var lastSeasonId: String? = null

    init {
        super.setDistance(distance)
    }

    private val handleTap = object : TapListener.TapHandler {
        override fun handle(e: AbstractEvent) {
            onTap.dispatch(e)
        }
    }

    override fun doAttach() {
        val dob = this.dob ?: return
        if (dob is DisplayObjectContainer) {
            val container = dob
            // Interactivity is only applied when dob is a container; for other display objects
            // taps are never attached.
            container.isInteractive = this.interactive
            if (this.interactive) {
                if (this.hitRect != null) {
                    container.setHitRect(this.hitRect)
                }
                tapListener.attach(container, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        // Detach is only needed when interactive, because the listener is only attached in that
        // case in doAttach.
        if (interactive) {
            tapListener.detach()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Only full, light or season changes affect the distance color transform and snow, so
        // other deltas are skipped.
        val seasonId = context.locationInfo.getSeasonId()
        val seasonChanged = seasonId != lastSeasonId
        lastSeasonId = seasonId
        if (!delta.allChanged && !delta.lightChanged && !seasonChanged) {
            return
        }
        doUpdate()
    }

    protected open fun doUpdate() {
        var material: String = this.material
        // && binds tighter than ||, so snowAlways wins regardless of season.
        if (this.snowAlways || this.snowInWinter && context.locationInfo.getSeasonId() == "winter") {
            material = "snow"
        }
        val container = this.container
        // test if has snow_mc or snow
        val snow = container.getChildByNameOrNull("snow_mc") ?: container.getChildByNameOrNull("snow")
        if (snow != null) {
            val body = (container.getChildByNameOrNull("body_mc") ?: container.getChildByNameOrNull("body")) as DisplayObject
            val isWinter = context.locationInfo.getSeasonId() == "winter"
            // The snow child is shown in winter whatever snowInWinter says; that flag only affects
            // the single-dob path below.
            snow.setVisible(this.snowAlways || isWinter)
            if (this.snowAlways || isWinter) {
                setDistanceColorTransform(snow, this.getDistance(), "snow")
                setDistanceColorTransform(body, this.getDistance())
                return
            }
            // no snow, only the body gets the color transform
            setDistanceColorTransform(body, this.getDistance())
            return
        }
        val dob = this.dob ?: error("Required value was null.")
        val cx = dob.requestColorTransform()
        this.context.drawSky(cx, this.getDistance(), material)
        dob.applyColorTransform()
    }
}
