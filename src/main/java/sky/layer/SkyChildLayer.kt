/*
 * Base for layers inside a SkyLayer. It reaches the sky's model and landscape context through the
 * sky field. While its content is visible, it listens to the model's change events and passes each
 * one to doSkyChange, which subclasses override.
 */
package sky.layer

import app.landscape.region.context.LandscapeContext
import landscape.sky.classic.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.layout.box.Box

open class SkyChildLayer(@JvmField var sky: SkyLayer) : Box() {
    private var isContentVisible = false

    private val onSkyModelChange: LibEventListener<DeltaEvent> = object : LibEventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            doSkyChange(e as DeltaEvent)
        }
    }

    val skyModel: SkyModel
        get() = sky.model

    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }

    protected fun layoutExpandChildren() {
        for (child in getChildren()) {
            if (child !is Box) continue
            child.setBounds(0f, 0f, getWidth(), getHeight())
        }
    }

    protected override fun setContentVisible(value: Boolean) {
        // The private flag keeps the listener from being added or removed twice when the same
        // visibility is set again.
        if (this.isContentVisible == value) return
        super.setContentVisible(value)
        this.isContentVisible = value
        if (value) {
            skyModel.changeEvent.add(this.onSkyModelChange)
        } else {
            skyModel.changeEvent.remove(this.onSkyModelChange)
        }
    }

    val landscapeContext: LandscapeContext
        get() = this.skyModel.landscapeContext

    protected open fun doSkyChange(e: DeltaEvent) {
    }
}
