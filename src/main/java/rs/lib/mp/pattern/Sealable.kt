package rs.lib.mp.pattern

import rs.lib.mp.PlatformKt
import rs.lib.mp.thread.ThreadController

/**
 * An object that can be sealed once: after [seal] the setters guarded by [assertSeal] refuse
 * changes. Subclasses seal their parts in [doSeal]. The object belongs to the thread it was made on
 * ([threadController]); accessors guarded by [assertThread] expect that thread while it is not
 * sealed.
 */
open class Sealable {
    private var sealed = false

    val threadController: ThreadController =
        PlatformKt.getCurrentThreadController() ?: PlatformKt.getMainThreadController()

    /** Made on a worker thread that has no controller (a task's run): that thread's alone, so not checked. */
    private val workerMade = PlatformKt.getCurrentThreadController() == null && !PlatformKt.getMainThreadController().isCurrentThread()

    /**
     * A sealed object no longer changes, so it may be read on any thread (sealed copies are how
     * objects cross threads); until then it is its own thread's.
     */
    fun assertThread() {
        if (sealed || workerMade) return
        threadController.checkThread()
    }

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
