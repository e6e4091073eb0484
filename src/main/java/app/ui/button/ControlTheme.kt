/*
 * Keeps initializers that set up a control the first time it is initialized, grouped by control
 * class, and applies the matching one on request. Entries are keyed by the exact runtime class
 * name, so a subclass does not use its parent's initializers. Within an entry, the control's name
 * can select a specific initializer before the unnamed default is tried.
 */
package app.ui.button

import rs.lib.mp.gl.ui.UiTheme

abstract class ControlTheme : UiTheme() {
    private var myClassToItem: HashMap<String, InitializerEntry>? = HashMap<String, InitializerEntry>()

    /**
     * Registering again for the same class and name, or for the same class with no name, replaces
     * the earlier initializer.
     */
    fun addInitializer(handler: ControlInitializer, controlClass: Class<*>, itemName: String?) {
        val classKey: String = controlClass.name
        var entry: InitializerEntry? = myClassToItem!![classKey]
        if (entry == null) {
            entry = InitializerEntry()
            myClassToItem!![classKey] = entry
        }
        if (itemName != null) {
            var h: HashMap<String, ControlInitializer>? = entry.map
            if (h == null) {
                h = HashMap<String, ControlInitializer>()
                entry.map = h
            }
            h[itemName] = handler
        } else {
            entry.handler = handler
        }
    }

    fun addInitializer(handler: ControlInitializer, controlClass: Class<*>) {
        addInitializer(handler, controlClass, null)
    }

    /**
     * After this the table is null, so addInitializer and initControl must not be called again.
     */
    override fun dispose() {
        myClassToItem!!.clear()
        myClassToItem = null
        doDispose()
    }

    /**
     * Nothing runs when the class has no entry, or when the name has no match and the entry has no
     * default.
     */
    fun initControl(c: UiControl) {
        val className: String = c.javaClass.name
        val entry: InitializerEntry? = myClassToItem!![className]
        var initializer: ControlInitializer? = null
        if (entry != null) {
            val name: String? = c.name
            if (name != null) {
                initializer = entry.map?.get(name)
            }
            if (initializer == null) {
                initializer = entry.handler
            }
        }
        initializer?.init(c)
    }

    protected abstract fun doDispose()

    abstract class ControlInitializer {
        abstract fun init(control: UiControl)
    }

    private inner class InitializerEntry {
        var handler: ControlInitializer? = null
        var map: HashMap<String, ControlInitializer>? = null
    }
}
