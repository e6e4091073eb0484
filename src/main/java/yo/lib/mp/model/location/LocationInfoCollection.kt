/*
 * Keeps the process-wide registry of LocationInfo objects, keyed by id without its prefix, and
 * relays their changes. add2 stores an info and subscribes infoListener to its onChanged, and
 * remove2 reverses both; onAdded and onRemoved report them. Each delta an info dispatches from
 * apply() is queued in infoDeltas and invalidates updateTask. updateTask's runnable calls
 * dispatchChange, which sends the queued deltas as one Change on changedEvent. Thread assertions
 * run only after setEnabled(true).
 */
package yo.lib.mp.model.location

import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.Runnable
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.text.TextUtil
import rs.lib.mp.thread.ValidateAction as InvalidateAction

/**
 * Static collection of all currently accessible location infos mapped by raw id strings
 */
object LocationInfoCollection {
	private var enabled = false
	private val changed = EventFlow<LibEvent>()
	@JvmField
	var onAdded = EventFlow<LocationInfo>()
	@JvmField
	var onRemoved = EventFlow<LocationInfo>()
	private val infosById = mutableMapOf<String, LocationInfo>()
	private val updateRunnable = object : Runnable {
		override fun run() {
			dispatchChange()
		}
	}
	private val updateTask = InvalidateAction(updateRunnable, "LocationInfoCollection", getPlatformFactoryAlt())
	/**
	 * Swapped for a new list on each dispatchChange, so every Change owns the deltas it was built
	 * with.
	 */
	private var infoDeltas = mutableListOf<LocationDescriptor>()

	private val infoListener: LibEventListener<LibEvent> = object : LibEventListener<LibEvent> {
		override fun onEvent(e: LibEvent?) {
			checkEnabled()
            // The cast assumes every info event is a DeltaEvent carrying a LocationDescriptor, as
            // LocationInfo.apply sends.
            val locationDelta = (e as DeltaEvent).delta as LocationDescriptor
			infoDeltas.add(locationDelta)
			// Queues the dispatch instead of sending it now, so deltas gathered before updateTask
			// runs go out together in one Change.
			updateTask.invalidate()
		}
	}

	@JvmStatic
	fun dispatchChange() {
		checkEnabled()
		val change = Change(infoDeltas)
		// New deltas arriving during the dispatch go to the fresh list and wait for the next
		// Change.
		infoDeltas = mutableListOf()
		changed.dispatch(DeltaEvent("change", change))
	}

	init {
		checkEnabled()
	}

    private fun checkEnabled() {
        // Before setEnabled(true) no thread check is made.
        if (enabled) {
			getPlatformFactoryAlt().assertThread()
        }
	}

    @JvmStatic
    val idsMutable: MutableSet<String>
        get() {
            checkEnabled()
            // Builds a new set of normalized ids, so editing it doesn't change the registry.
            val result = HashSet<String>()
            for (id in getInfos().keys) {
                result += LocationIdUtils.normalizeId(id)
            }
            return result
        }

    @JvmStatic
    fun requireInfo(id: String): LocationInfo {
        return findInfo(id) ?: error("Required value was null.")
    }
    
    @JvmStatic
    fun getInfos(): MutableMap<String, LocationInfo> {
        checkEnabled()
        // Returns the backing map itself; entries put in directly skip the listener and the add
        // and remove events.
        return infosById
    }

    @JvmStatic
    fun findInfo(location: String?): LocationInfo? {
        checkEnabled();
        if (location == null) return null
        // Looks up by the id without its prefix, matching how add2 and remove2 key entries; null
        // gives null.
        return getInfos().get(LocationIdUtils.stripIdPrefix(location))
    }

	@JvmStatic
	fun get(id: String?): LocationInfo? = findInfo(id)

	@JvmStatic
	fun find(id: String?): LocationInfo? = findInfo(id)

	@JvmStatic
	fun getMap(): MutableMap<String, LocationInfo> = getInfos()

	/**
	 * Marks every info as changed; [apply] dispatches the changes.
	 */
	fun invalidate() {
		for (info in getInfos().values) {
			info.getDelta().all = true
		}
	}

	fun apply() {
		// Iterates over a copy so listeners that add or remove infos while apply dispatches don't
		// disturb the loop.
		for (info in ArrayList(getInfos().values)) {
			info.apply()
		}
	}

	@JvmStatic
	fun invalidateAll() {
		invalidate()
		apply()
	}

	val changedEvent: EventFlow<LibEvent>
		get() {
			return changed
		}

	fun getUpdateTask(): InvalidateAction {
		return updateTask
	}

	class Change(deltas: List<LocationDescriptor>) {
		val deltas = deltas
        override fun toString(): String {
            var s = "LocationInfoCollection\n"
            for (delta in deltas) {
                s += "$delta\n"
            }
            return s
        }
    }

    fun add2(info: LocationInfo?) {
        checkEnabled()
        checkNotNull(info) { "info is null" }
        val s = info.serverInfo
        var id = info.id
        // Only a leading "gn:" is removed: "gn:123" is stored under "123".
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3)
        }
        if (s.hasCity()) {
            val cityId = LocationIdUtils.normalizeNullableId(s.getCity())
            // A district can be added only after its city, since getCity() resolves cities from
            // this map.
            if (findInfo(cityId) == null) {
                // Records both ids for the crash report before throwing.
                CrashReporter.setStringKey("locationId", info.id)
                CrashReporter.setStringKey("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }
        getInfos()[id] = info
        info.onChanged.add(infoListener)
        onAdded.dispatch(info)
    }

	fun remove2(info: LocationInfo) {
		checkEnabled()

        val id = checkNotNull(info.id)

		val rawId = LocationIdUtils.stripIdPrefix(id)

		// The listener is detached even when the info was not in the map.
		info.onChanged.remove(infoListener)

		val success = getInfos().remove(rawId) != null

		Logger.debug("LocationInfoCollection", "remove " + info.id + " success " + success)

		// onRemoved fires only when an entry was actually removed.
		if (!success) {
			return
		}
		
		onRemoved.dispatch(info)
	}

    fun setEnabled(value: Boolean) {
        enabled = value
    }

	override fun toString(): String {
		checkEnabled()

		var s = ""
		for ((key, info) in getInfos()) {
			val locationInfoId = LocationIdUtils.normalizeId(key)
			s += ("\n    " + locationInfoId + ", " + info.getName() + "\n    "
					+ TextUtil.indent(info.toString()) + "\n\n\n    ").trimIndent()
		}
		return s
	}
}
