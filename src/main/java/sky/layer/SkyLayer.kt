/*
 * Root sky box that owns a SkyModel built from the landscape context. It starts the model disabled
 * and disposes it with the layer. While its content is visible, it forwards the model's change
 * events to doSkyModelChange.
 */
package sky.layer

import app.landscape.region.context.LandscapeContext
import landscape.sky.classic.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.layout.box.Box

open class SkyLayer(val context: LandscapeContext) : Box() {
    private var isContentVisible = false
    var model: SkyModel = SkyModel(context)
        protected set

    private val onSkyModelChange: LibEventListener<DeltaEvent> = object : LibEventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            doSkyModelChange(e as DeltaEvent)
        }
    }

    protected override fun doDispose() {
        super.doDispose()
        this.model.dispose()
    }

    override fun isContentVisible(): Boolean {
        return this.isContentVisible
    }

    protected fun layoutExpandChildren() {
        for (child in getChildren()) {
            if (child !is Box) continue
            child.setBounds(0f, 0f, getWidth(), getHeight())
        }
    }

    protected override fun setContentVisible(value: Boolean) {
        // The flag is set before the super call, so isContentVisible, which returns it, already
        // reports the new value during that call.
        if (this.isContentVisible == value) return
        this.isContentVisible = value
        super.setContentVisible(value)
        if (value) {
            this.model.changeEvent.add(this.onSkyModelChange)
        } else {
            this.model.changeEvent.remove(this.onSkyModelChange)
        }
    }

    protected open fun doSkyModelChange(e: DeltaEvent) {
        // The base version throws, so any change event that reaches a layer without an override
        // ends in an exception.
        throw NullPointerException()
    }

    init {
        this.model.enabled = false
    }
}
