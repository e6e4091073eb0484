/*
 * Mirrors landscape infos between LandscapeInfoCollection and the database's landscape queries.
 * LoadTask runs the loadNativeLandscapeInfos callback, which must be assigned first, then copies
 * every stored record into an info, creating and putting infos for unknown ids, and finally marks
 * the collection initialized. The collection records no deltas before that point, and
 * initComplete() clears any pending delta, so loading causes no write back. After start(), each
 * dispatch with modified items is snapshotted into LandscapeParcels and written by a background
 * task.
 */
package yo.lib.mp.gl.landscape.model

import app.db.DatabaseHolder
import app.db.LandscapeRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.getTimeMillis
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import rs.lib.mp.thread.ThreadUtil

class LandscapeRepository {
    lateinit var loadNativeLandscapeInfos: () -> Unit

    var loadTask: LoadTask? = null

    /**
     * Reduces the collection delta to the set of ids with at least one modified item. An id with
     * several modified items is written once, and a dispatch with none writes nothing.
     */
    private val onLandscapeCollectionChange = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            val delta = (event as DeltaEvent).delta as LandscapeInfoCollectionDelta
            val map = delta.map
            val set = HashSet<String>()
            for (id in map.keys) {
                val list = map[id]
                if (list == null) {
                    // A key with no list is reported and skipped rather than aborting the whole
                    // write.
                    CrashReporter.report(IllegalStateException("deltas missing"))
                    continue
                }
                for (deltaItemData in list) {
                    if (deltaItemData.isModified) {
                        set.add(id)
                        break
                    }
                }
            }
            if (set.isEmpty()) return
            handleCollectionChange(set)
        }
    }

    private fun handleCollectionChange(idSet: Set<String>) {
        Logger.logDebug(LOG_TAG, "handleLandscapeChange: count=${idSet.size}")
        // Parcels are built here, before the background task starts, so the task writes the field
        // values as they were at dispatch time.
        val landscapes = ArrayList<LandscapeParcel>()
        for (landscapeId in idSet) {
            val info = LandscapeInfoCollection[landscapeId]
                    ?: throw IllegalStateException("Required value was null.")
            landscapes.add(LandscapeParcel(info))
        }

        object : ThreadTask() {
            override fun doRun() {
                val q = DatabaseHolder.INSTANCE.database.landscapeQueries
                // All rows go in one transaction, and insertOrReplace overwrites any existing row
                // for an id.
                q.transaction {
                    for (landscape in landscapes) {
                        q.insertOrReplace(
                            landscape.id,
                            landscape.isNew,
                            landscape.isNotified,
                            landscape.likeStatus,
                            landscape.isRedownloadPending,
                            landscape.timestamp,
                            landscape.portraitJson,
                            landscape.landscapeJson,
                            landscape.filesExpirationGmt,
                            landscape.trialDaysCounter,
                            landscape.isTrialDayNotificationPending,
                            landscape.trialTimestamp,
                            landscape.serverJson,
                            landscape.viewsJson
                        )
                    }
                }
            }
        }.start()
    }

    /**
     * Does the inverse of LandscapeParcel. Flags stored as longs become booleans: 1L gives true
     * and 0L gives false. A null timestamp becomes 0. landscapeJson fills orientation 2 and
     * portraitJson fills orientation 1. If either JSON string fails to parse to a non-null result,
     * that orientation is left unchanged.
     */
    private fun readInfo(info: LandscapeInfo, record: LandscapeRecord) {
        info.isNew = record.isNew != 0L
        info.isNotified = record.isNotified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(record.likeStatus.toInt())
        info.isRedownloadPending = record.isRedownloadPending != 0L
        info.timestamp = record.timestamp ?: 0L
        info.trialTimestamp = record.trialTimestamp
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.landscapeJson)?.let {
            info.setOrientationInfo(2, it)
        }
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.portraitJson)?.let {
            info.setOrientationInfo(1, it)
        }
        info.filesExpirationGmt = record.filesExpirationGmt
        info.trialDaysCounter = record.trialDaysCounter.toInt()
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(record.serverJson)
        val viewsJson = record.viewsJson
        val viewsArray = JsonUtils.parseArrayOrNull(viewsJson)
        if (viewsArray != null) {
            for (item in viewsArray) {
                val id = JsonUtils.getString(item, "id")
                // Views are merged by id: a stored view updates the existing view with that id,
                // and only an unknown id adds a new view.
                var viewInfo = info.findViewById(id)
                if (viewInfo == null) {
                    viewInfo = LandscapeViewInfo(info)
                    info.views.add(viewInfo)
                }
                viewInfo.readJson(item as JsonObject)
            }
        }
    }

    /**
     * Deletes only the database row; the info stays in LandscapeInfoCollection until it is removed
     * there.
     */
    fun removeLandscape(landscapeId: String) {
        val db = DatabaseHolder.INSTANCE.database
        db.landscapeQueries.delete(landscapeId)

        Logger.logDebug(LOG_TAG, "removeLandscape: $landscapeId removed")
    }

    /**
     * Returns one shared task, created on the first call, so repeated requests reuse the same load
     * task.
     */
    fun requestLoadTask(): LoadTask {
        ThreadUtil.assertMainThread()
        return loadTask ?: LoadTask(this).also {
            loadTask = it
        }
    }

    fun start() {
        // Changes are saved to the database only after this subscribes the listener.
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    class LoadTask(val repository: LandscapeRepository) : ThreadTask() {
        override fun doRun() {
            repository.loadNativeLandscapeInfos()
            val t = getTimeMillis()
            val records = DatabaseHolder.INSTANCE.database.landscapeQueries.selectAll().executeAsList()
            for (record in records) {
                val landscapeId = record.id
                // Runs off the main thread, which the collection's get and put allow only before
                // initComplete().
                var info = LandscapeInfoCollection[landscapeId]
                if (info == null) {
                    info = LandscapeInfo(landscapeId)
                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, record)
            }
            Logger.logDebug(LOG_TAG, "readFromDatabase: ${records.size} records in ${getTimeMillis() - t} ms")
        }

        override fun doFinish(e: TaskEvent) {
            // The collection is marked initialized only after a successful load; after a failed
            // load, require throws here.
            require(isSuccess)
            LandscapeInfoCollection.initComplete()
        }
    }

    /**
     * Flattens an info into the column values of one row. Booleans become 1L or 0L, and
     * orientations and server info become JSON strings. The views become a JSON array of objects,
     * each filled by that view's writeJson.
     */
    class LandscapeParcel(info: LandscapeInfo) {
        val id: String = info.id ?: throw IllegalStateException("Required value was null.")
        val isNew = if (info.isNew) 1L else 0L
        val isNotified = if (info.isNotified) 1L else 0L
        val likeStatus: Long = info.likeStatus.status.toLong()
        val isRedownloadPending: Long = if (info.isRedownloadPending) 1 else 0L
        val timestamp: Long = info.timestamp
        /**
         * This column is always written as 0.
         */
        val isTrialDayNotificationPending: Long = 0L
        val trialTimestamp = info.trialTimestamp
        val portraitJson: String? = info.getOrientationInfo(1).toJsonString()
        val landscapeJson: String? = info.getOrientationInfo(2).toJsonString()
        val filesExpirationGmt: Long = info.filesExpirationGmt
        val trialDaysCounter: Long = info.trialDaysCounter.toLong()
        val serverJson: String? = info.serverInfo?.toJsonString()
        val viewsJson: String

        init {
            val views = ArrayList<JsonObject>()
            for (viewInfo in info.views) {
                val map = LinkedHashMap<String, JsonElement>()
                viewInfo.writeJson(map)
                views.add(JsonObject(map))
            }
            viewsJson = JsonUtils.toJsonString(JsonArray(views))
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }
}
