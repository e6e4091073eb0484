/*
 * Subscribes to landscapeContext change events only while its content is visible, and passes each
 * change to doStageChange, which subclasses override. The sound manager is the location context
 * cast to SoundManager.
 */
package yo.lib.gl.stage

import app.landscape.region.context.LandscapeContext
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.layout.box.Box
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener

open class StagePartBox(protected val landscapeContext: LandscapeContext) : Box() {
    private val onLandscapeContextChange = LibEventListener<DeltaEvent> {
        doStageChange(it as DeltaEvent)
    }
    val soundManager: SoundManager
        get() = landscapeContext.locationContext as SoundManager

    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }

    override fun setContentVisible(value: Boolean) {
        // Returning when the value is unchanged stops the listener from being added twice or
        // removed when it was never added.
        if (super.isContentVisible() == value) return
        super.setContentVisible(value)
        if (value) {
            landscapeContext.changeEvents.add(onLandscapeContextChange)
        } else {
            landscapeContext.changeEvents.remove(onLandscapeContextChange)
        }
    }

    protected open fun doStageChange(e: DeltaEvent) {
    }
}
