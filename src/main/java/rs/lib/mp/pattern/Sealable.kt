package rs.lib.mp.pattern

/**
 * An object that can be sealed once: after [seal] the setters guarded by [assertSeal] refuse
 * changes. Subclasses seal their parts in [doSeal].
 */
open class Sealable {
    private var sealed = false

    fun isSealed(): Boolean = sealed

    fun seal() {
        if (sealed) return
        sealed = true
        doSeal()
    }

    protected open fun doSeal() {
    }

    /** Throws when the object is sealed. */
    fun assertSeal() {
        if (sealed) throw IllegalStateException("${javaClass.simpleName} is sealed")
    }
}
