/*
 * Keeps every LandscapeInfo in one process-wide map keyed by its id and batches their changes into
 * one LandscapeInfoCollectionDelta that is dispatched through onChange. Before initComplete(), get
 * and put skip the thread check and record no deltas, so a loader can fill the map off the main
 * thread. After that, put and each info's own change events add entries to the pending delta. The
 * first entry invalidates validateAction, and validate() later applies all infos, clears the
 * pending delta and dispatches it. apply() forces that validation at once.
 */
package yo.lib.mp.gl.landscape.model

import rs.lib.mp.Flags
import rs.lib.mp.Logger
import rs.lib.mp.RsRunnable
import rs.lib.mp.thread.ValidateAction
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.getPlatformFactoryAlt

object LandscapeInfoCollection {
    private var debugInfoMapIterating = false
    /**
     * Changes gathered since the last dispatch; null when nothing is waiting.
     */
    private var delta: LandscapeInfoCollectionDelta? = null
    private val infoMap = HashMap<String, LandscapeInfo>()

    var isInitialized = false
    private val validateAction = ValidateAction(object : RsRunnable {
        override fun run() = validate()
    }, "LandscapeInfoCollection.validate()", getPlatformFactoryAlt())

    var onChange = EventFlow<LibEvent>()

    /**
     * One listener shared by all stored infos. Once the collection is initialized, it records an
     * info's delta under that info's id. Events that arrive before initialization are ignored.
     */
    private val onInfoChange = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            val delta = (event as DeltaEvent).delta as LandscapeInfoDelta
            val id = delta.info.id ?: throw IllegalStateException("Required value was null.")
            LandscapeInfoCollection.let {
                if (!it.isInitialized) return@let
                it.assertMainThread()
                it.requestDelta().put(id, delta)
            }
        }
    }

    @JvmStatic
    fun apply() {
        assertMainThread()
        validateAction.validate()
    }

    /**
     * Calls apply() on every stored info, not only on the infos that changed.
     */
    private fun applyInvalidInfos() {
        assertMainThread()
        for (id in infoMap.keys) {
            val info = infoMap[id] ?: throw IllegalStateException("Required value was null.")
            info.apply()
        }
        debugInfoMapIterating = false
    }

    private fun assertMainThread() {
        getPlatformFactoryAlt().assertThread()
    }

    @JvmStatic
    operator fun contains(info: LandscapeInfo): Boolean {
        assertMainThread()
        return infoMap[info.id] != null
    }

    @JvmStatic
    operator fun get(landscapeId: String): LandscapeInfo? {
        LandscapeInfoCollection.let {
            if (!it.isInitialized) return@let
            it.assertMainThread()
        }
        return infoMap[landscapeId]
    }

    @JvmStatic
    fun put(info: LandscapeInfo?) {
        LandscapeInfoCollection.let {
            if (!it.isInitialized) return@let
            it.assertMainThread()
        }
        if (info == null) {
            Logger.logWarning("LandscapeInfoCollection.put(), info missing")
            return
        }
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        if (id == "") throw IllegalStateException("landscapeId can't be null")
        check(id != "#temp")
        // Duplicate ids fail only in debug builds; otherwise the new info replaces the old one in
        // the map.
        if (Flags.isDebug && infoMap.containsKey(id)) {
            throw RuntimeException("Info collection already has item for $id")
        }
        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }
        infoMap[id] = info
        // The listener is attached in a posted runnable, so changes an info reports before that
        // runnable runs are not recorded.
        getPlatformFactoryAlt().post {
            info.onChange.add(onInfoChange)
        }
        LandscapeInfoCollection.let {
            if (!it.isInitialized) return@let
            it.requestDelta().put(id, LandscapeInfoDelta(info))
        }
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        assertMainThread()
        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
        // Removing an id that is not in the map throws instead of being ignored.
        val info = infoMap.remove(landscapeId)
                ?: throw IllegalStateException("Required value was null.")
        info.onChange.remove(onInfoChange)
    }

    private fun validate() {
        assertMainThread()
        if (!validateAction.isInvalid && delta == null) return
        // Infos are applied before the delta is read, so any delta recorded while they apply goes
        // out in this same dispatch.
        applyInvalidInfos()
        val delta = delta ?: return
        // The delta is cleared before dispatching, so listeners that make further changes start a
        // fresh delta and schedule another validation.
        this.delta = null
        val event = DeltaEvent(LibEvent.changeType(), delta)
        onChange.dispatch(event)
    }

    fun has(s: String?): Boolean {
        assertMainThread()
        if (s == null) throw RuntimeException("landscapeId can't be null")
        return infoMap.containsKey(s)
    }

    /**
     * Called when all landscapes are loaded and collection is ready to be used.
     */
    fun initComplete() {
        if (isInitialized) throw IllegalStateException("already initialized")
        isInitialized = true
        // Drops any delta requested before this point, so the first dispatch holds only changes
        // made after initialization.
        delta = null
    }

    fun requestDelta(): LandscapeInfoCollectionDelta {
        assertMainThread()
        // Only the call that creates the delta invalidates validateAction; later calls in the same
        // batch reuse that delta.
        return delta ?: LandscapeInfoCollectionDelta().also {
            validateAction.invalidate()
            delta = it
        }
    }
}
