/*
 * Holds the per-landscape state: flags, timestamps, like status, manifest, views and
 * per-orientation transforms. Every tracked property change goes through invalidateAll or
 * requestDelta. These build one pending LandscapeInfoDelta and schedule validateAction, which
 * later sends that delta as a single LandscapeInfoChangeEvent on onChange. setContent copies one
 * instance into another. An instance on a non-main thread uses syncToMainInfo to take a sealed
 * snapshot of the main-thread instance from LandscapeInfoCollection and re-copy it after each
 * change there. Most members assert the owning thread, and the tracked setters also assert the
 * seal.
 */
package yo.lib.mp.gl.landscape.model

import app.landscape.region.RegionIds
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.Flags
import lib.android.Platform
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LandscapeInfoChangeEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.pattern.Sealable
import rs.lib.mp.thread.ValidateAction
import rs.lib.mp.time.Clock

class LandscapeInfo(
    val id: String    // landscape id
) : Sealable() {
    @JvmField
    var hasManifest = false
    /**
     * Each of the setters below returns early when the value is unchanged, so assigning the same
     * value creates no delta and no event. Otherwise invalidateAll marks the whole info as
     * changed.
     */
    var isNew = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isNotified = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isRedownloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isReloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    /**
     * Unlike the boolean flags above, these setters check the thread and seal before the equality
     * test, so even a no-op assignment throws on a wrong thread or a sealed instance.
     */
    var filesExpirationGmt: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialDaysCounter = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialTimestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var timestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    /**
     * Last server check timestamp.
     */
    var serverVersionCheckTimestamp: Long = 0
    var likeStatus: LikeStatus = LikeStatus.DEFAULT
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var serverInfo: ServerLandscapeInfo? = null
    private lateinit var _manifest: LandscapeManifest

    /**
     * Change that has not been dispatched yet; created on demand by requestDelta and cleared by
     * validateAction.
     */
    private var delta: LandscapeInfoDelta? = null
    var onChange: EventFlow<LibEvent> = EventFlow(true)
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }
    private var localPath: String? = null
    private var landscapeBuilder: (() -> DisplayObject)? = null
    val views = ArrayList<LandscapeViewInfo>()
    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()

    init {
        if (id.startsWith("file://")) setLocalPath(id.replace("file://", ""))
        if (id.startsWith("assets://")) setLocalPath(id.replace("assets://", ""))
    }

    /**
     * Lazy, so syncToMainInfo always starts and returns this one task instance.
     */
    private val threadInitTask by lazy {
        ThreadInitTask()
    }

    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null

        /**
         * Deep-copies the other transform: it creates a new one when this side has none, assigns
         * in place when both exist, and clears this side when the other has none.
         */
        fun setContent(value: OrientationInfo) {
            val t = transform
            val otherT = value.transform
            if (t == null) {
                transform = if (otherT != null) LandscapeTransform(otherT) else null
            }
            else {
                if (otherT != null) t.assign(otherT) else transform = null
            }
        }

        /**
         * Returns null when there is no transform; otherwise returns a nested object such as
         * {"scale":1.0,"pan":{"x":0,"y":0}}.
         */
        fun toJsonString(): String? {
            val data = LinkedHashMap<String, JsonElement>()
            val transform = transform ?: return null
            JsonUtils.putFloat(data, "scale", transform.scale)
            val panData = LinkedHashMap<String, JsonElement>()
            JsonUtils.putNumber(panData, "x", transform.pan.x)
            JsonUtils.putNumber(panData, "y", transform.pan.y)
            val panJson = JsonObject(panData)
            JsonUtils.putJsonObject(data, "pan", panJson)
            val json = JsonObject(data)
            return JsonUtils.toJsonString(json)
        }

        companion object {
            /**
             * A null, empty or unparseable string gives null. Valid JSON that is not an object
             * gives an OrientationInfo with no transform. A missing scale defaults to 1 and
             * missing pan coordinates default to 0.
             */
            fun fromJsonStringOrNull(jsonString: String?): OrientationInfo? {
                if (jsonString.isNullOrEmpty()) return null
                val json = JsonUtils.parseJson(jsonString) ?: return null
                val result = OrientationInfo()
                val transform = LandscapeTransform()
                if (json !is JsonObject) return result
                result.transform = transform
                transform.scale = JsonUtils.getFloat(json, "scale", 1f)
                val panJson = JsonUtils.getJsonObjectOrNull(json, "pan")

                if (panJson != null) {
                    transform.pan.x = JsonUtils.getFloat(panJson, "x", 0f)
                    transform.pan.y = JsonUtils.getFloat(panJson, "y", 0f)
                }
                return result
            }
        }
    }

    /**
     * Runs on the owner thread. It takes the accumulated delta, clears the field first so changes
     * made by listeners start a fresh delta, then dispatches it. With no pending delta it does
     * nothing.
     */
    private val validateAction = ValidateAction({
        assertThread()
        val delta = this.delta ?: return@ValidateAction
        this.delta = null
        val event = LandscapeInfoChangeEvent(LibEvent.change(), delta)
        this.onChange.dispatch(event)
    }, "Landscape.validate()", threadController)

    /**
     * Starts validation now, so pending changes are dispatched without waiting for the scheduled
     * run.
     */
    fun apply() {
        assertThread()
        validateAction.start()
    }

    /**
     * The copy goes through setContent, so its own setters record a delta and schedule its
     * validation.
     */
    fun copy(): LandscapeInfo {
        assertThread()
        val result = LandscapeInfo(this.id)
        result.setContent(this)
        return result
    }

    /**
     * The likeStatus setter already invalidates on change; the early return skips all work when
     * the status is already disliked.
     */
    fun disLike() {
        assertThread()
        val status = LikeStatus.DISLIKED
        if (this.likeStatus == status) return
        this.likeStatus = status
        invalidateAll()
    }

    /**
     * Unsubscribes from the main info changes on the main thread.
     */
    fun dispose() {
        // Posted to the main thread because the subscription in ThreadInitTask is added there. If
        // syncToMainInfo never ran, mainInfo is uninitialized and there is nothing to remove.
        Platform.getMainThreadController().post {
            if (!this::mainInfo.isInitialized) return@post
            mainInfo.onChange.remove(onMainInfoChange)
        }
    }

    /**
     * Passing null finds the default view, which setManifest requires to exist.
     */
    fun findViewById(id: String?): LandscapeViewInfo? {
        return views.firstOrNull { it.id == id }
    }

    fun getDefaultView(): LandscapeViewInfo {
        assertThread()
        // Precondition: at least one view; an empty list throws IndexOutOfBoundsException.
        return views[0]
    }

    fun getLandscapeBuilder(): (() -> DisplayObject)? {
        assertThread()
        return landscapeBuilder
    }

    fun getLocalPath(): String? {
        assertThread()
        return localPath
    }

    fun getManifest(): LandscapeManifest {
        return _manifest
    }

    /** The manifest, read as a property by Kotlin callers. */
    val manifest: LandscapeManifest
        @JvmName("manifestProperty") get() = _manifest

    /**
     * Orientation 1 maps to portrait and 2 to landscape; any other value throws.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Throws on a sealed instance, so every tracked setter is also blocked after sealing.
     */
    fun invalidateAll() {
        assertThread()
        assertSeal()
        requestDelta().all = true
    }

    val isContentUri: Boolean
        get() = isContentUrl(id)

    fun isLiked(): Boolean {
        return this.likeStatus == LikeStatus.LIKED
    }

    val isNative: Boolean
        get() {
            return isNative(this.id)
        }
    /**
     * True only for the two hard-coded ids.
     */
    val isPremium: Boolean
        get() = id == "com.yowindow.station" || id == "com.yowindow.ocean"

    /**
     * Marks the landscape as liked.
     */
    fun like() {
        assertThread()
        val status = LikeStatus.LIKED
        if (likeStatus == status) return
        likeStatus = status
        invalidateAll()
    }

    /**
     * Reuses one delta until validation clears it, so several changes before dispatch merge into
     * one event. Validation is rescheduled on every call.
     */
    fun requestDelta(): LandscapeInfoDelta {
        assertThread()
        var result = this.delta
        if (result == null) {
            result = LandscapeInfoDelta(this)
            this.delta = result
        }
        validateAction.schedule()
        return result
    }

    /**
     * Setters are used for most fields, so copying into this instance records a delta and later
     * fires onChange when the values differ.
     */
    fun setContent(value: LandscapeInfo) {
        assertThread()
        if (value.hasManifest) setManifest(value.getManifest())
        // Only the reference is assigned; both instances share the same ServerLandscapeInfo
        // object.
        this.serverInfo = value.serverInfo
        // When the view counts differ, the views are rebuilt as copies owned by this instance.
        // When they match, each view is updated in place by index, which keeps existing view
        // objects.
        if (views.size != value.views.size) {
            views.clear()
            for (i in value.views) {
                val view = i.copy(this)
                views.add(view)
            }
        }
        else {
            value.views.forEachIndexed { i, otherView -> views[i].setContent(otherView) }
        }
        setLandscapeBuilder(value.getLandscapeBuilder())

        hasManifest = value.hasManifest
        isNew = value.isNew
        isNotified = value.isNotified
        isRedownloadPending = value.isRedownloadPending
        isReloadPending = value.isReloadPending
        filesExpirationGmt = value.filesExpirationGmt
        timestamp = value.timestamp
        trialTimestamp = value.trialTimestamp
        trialDaysCounter = value.trialDaysCounter
        likeStatus = value.likeStatus
        serverVersionCheckTimestamp = value.serverVersionCheckTimestamp

        // A null local path in the source keeps this instance's current path instead of clearing
        // it.
        if (value.getLocalPath() != null) setLocalPath(value.getLocalPath())

        portraitInfo.setContent(value.portraitInfo)
        landscapeInfo.setContent(value.landscapeInfo)
    }

    fun setLandscapeBuilder(fn: (() -> DisplayObject)?) {
        assertThread()
        assertSeal()
        landscapeBuilder = fn
    }

    fun setLocalPath(path: String?) {
        assertThread()
        assertSeal()
        // Both checks run only in debug builds. Release builds accept any path.
        if (Flags.debug && path != null && path.startsWith("file://")) {
            throw IllegalArgumentException("path must NOT contain schema")
        }
        if (Flags.debug && this.id.startsWith("content://")) {
            throw IllegalArgumentException("Document landscapes do NOT have local path")
        }
        this.localPath = path
    }

    /**
     * No seal assertion here, unlike the other setters, although requestDelta still calls
     * assertThread.
     */
    fun setManifest(value: LandscapeManifest) {
        assertThread()
        _manifest = value
        // The manifest is sealed before views take parts of it, so shared manifest data is never
        // changed afterwards.
        if (!value.isSealed()) value.seal()
        hasManifest = true

        // predefined views
        val valueViews = value.getViews()
        for (item in valueViews) {
            val id = item.id
            // Matches manifest views to existing views by id, creating and appending a view only
            // for an id not present yet. Repeated calls therefore do not duplicate views.
            val viewInfo = findViewById(id) ?: LandscapeViewInfo(this)
                .also {
                    it.id = id
                    views.add(it)
                }
            viewInfo.setManifest(item)
        }

        // default view
        val defaultView = checkNotNull(findViewById(null))
        defaultView.setManifest(value.getDefaultView())

        requestDelta().manifest = true
    }

    /**
     * Stores the given object itself, not a copy; later changes to it show through and send no
     * change event.
     */
    fun setOrientationInfo(orientation: Int, value: OrientationInfo) {
        assertThread()
        when (orientation) {
            1 -> portraitInfo = value
            2 -> landscapeInfo = value
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Copies the content of the main thread instance and keeps it in sync.
     */
    fun syncToMainInfo(): Task2 {
        // Must run on a non-main thread controller; calling it on the main thread fails the check
        // with IllegalStateException.
        check(threadController != Platform.getMainThreadController())
        threadInitTask.start()
        return threadInitTask
    }

    override fun toString(): String {
        var result = """
id=$id
localPath=${getLocalPath()}
isNew=$isNew
isNotified=$isNotified
isRedownloadPending=$isRedownloadPending
isReloadPending=$isReloadPending
isPremium=${isPremium}
isLiked=${isLiked()}
filesExpirationGmt=${Clock.format(filesExpirationGmt)}
timestamp=${Clock.format(timestamp)}
serverVersionCheckTimestamp=${Clock.format(serverVersionCheckTimestamp)}
trialTimestamp=${Clock.format(trialTimestamp)}
trialDaysCounter=$trialDaysCounter
likeStatus=$likeStatus
landscapeBuilder=${getLandscapeBuilder()}
        """.trimIndent()
        // Optional parts are appended only when present, so the output stays short for bare infos.
        if (hasManifest) result += "\nmanifest...\n${getManifest()}"
        if (serverInfo != null) result += "\nserverInfo...\n$serverInfo"
        if (portraitInfo.transform != null) result += "\nportraitInfo...\n${portraitInfo.toJsonString()}"
        if (landscapeInfo.transform != null) result += "\nlandscapeInfo...\n${landscapeInfo.toJsonString()}"
        for ((i, view) in views.withIndex()) {
            result += "\nview$i\n$view"
        }
        return result
    }

    /**
     * Sealing the info seals each view too, so a sealed snapshot from copy() cannot be changed
     * through its views.
     */
    override fun doSeal() {
        views.forEach {
            it.seal()
        }
    }

    inner class ThreadInitTask : Task2() {

        override fun doStart() {
            // The collection lookup and copy run on the main thread, which owns the main instance.
            // The copy is sealed before being handed to this instance's thread.
            Platform.getMainThreadController().post {
                // Precondition: LandscapeInfoCollection must already hold an info with this id, or
                // checkNotNull throws.
                this@LandscapeInfo.mainInfo = checkNotNull(LandscapeInfoCollection.get(id))

                val info = this@LandscapeInfo.mainInfo.copy()
                info.seal()

                // The task completes only after the snapshot is applied on this instance's own
                // thread.
                getThreadController().post {
                    setContent(info)
                    done()
                }

                // Subscribing here, on the main thread, means later main-side changes reach
                // onMainInfoChange. The first snapshot is already posted above.
                mainInfo.onChange.add(onMainInfoChange)
            }
        }
    }

    /**
     * Update from main thread info change.
     */
    private val onMainInfoChange = LibEventListener<LibEvent> {
        // Each main-side change sends a fresh sealed copy, which the owner thread applies with
        // setContent. Changes recorded locally in between are overwritten.
        val info = mainInfo.copy()
        info.seal()

        threadController.post {
            setContent(info)
        }
    }

    /**
     * Set only inside ThreadInitTask. Reading it before syncToMainInfo completes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainInfo: LandscapeInfo
        private set

    companion object {
        const val FILE_NAME_SUFFIX = ".yla"
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val FILE_EXTENSION = "yla"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val MIME_TYPE = "application/yowindow"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val WATER_MASK_FILE_NAME = "water_mask.png"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            // The check is case-sensitive and prefix-only; an id with any other scheme is not
            // local.
            return landscapeId.startsWith("file://") || landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("content://")
        }

        @JvmStatic
        fun isAssetsUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        fun isNative(landscapeId: String): Boolean {
            return RegionIds.isBuiltInId(landscapeId)
        }

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(absolutePath: String): String {
            return "file://$absolutePath"
        }

        @JvmStatic
        fun normalizeId(id: String?): String? {
            if (id == null) return null
            var result = id
            if (result.indexOf("file://") == 0) result = result.substring(7)
            if (result.indexOf("assets://") == 0) result = result.substring(9)
            return result
        }
    }

    enum class LikeStatus(val status: Int) {
        DEFAULT(0),
        LIKED(1),
        DISLIKED(-1);

        companion object {
            fun fromInt(value: Int): LikeStatus {
                // An integer matching no status, such as 2, throws IllegalStateException instead
                // of falling back to DEFAULT.
                return checkNotNull(values().firstOrNull { it.status == value })
            }
        }
    }
}
