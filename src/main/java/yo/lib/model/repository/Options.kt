package yo.lib.model.repository

import android.os.Handler
import android.os.Looper
import app.db.DatabaseHolder
import java.util.concurrent.Executors
import org.json.JSONObject
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * The options JSON store: one JSON tree kept in the database under the "options" key, read
 * through [read] and changed through [write] (the same tree). A change is announced with
 * [invalidate]; while modifications are enabled, the change event and the save then run once,
 * later, on the main thread, or at once with [apply].
 */
class Options private constructor() {
    @JvmField
    val onChange = EventFlow<LibEvent>()

    /** Dispatched just before the JSON is serialized for a save, so owners can write into it. */
    @JvmField
    val onBeforeSave = EventFlow<LibEvent>()

    /** Carries a [TaskEvent] whose task is the save just started. */
    @JvmField
    val onSaveTaskLaunch = EventFlow<LibEvent>()

    var json: JSONObject = JSONObject()
        private set

    private var modificationCounter = 0
    private var mainThreadProtection = false
    private var invalid = false
    private var posted = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * While modifications are disabled, changes are kept in the tree but neither announced nor
     * saved; enabling them again announces and saves what is pending.
     */
    fun enableModifications() {
        modificationCounter++
        if (invalid) {
            schedule()
        }
    }

    fun disableModifications() {
        check(modificationCounter > 0) { "modifications are not enabled" }
        modificationCounter--
    }

    fun enableMainThreadProtection() {
        mainThreadProtection = true
    }

    /**
     * Marks the tree changed. Throws off the main thread once main-thread protection is on.
     */
    fun invalidate() {
        if (mainThreadProtection) {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Options.invalidate() off the main thread" }
        }
        invalid = true
        if (modificationCounter > 0) {
            schedule()
        }
    }

    private fun schedule() {
        if (posted) {
            return
        }
        posted = true
        handler.post {
            posted = false
            if (invalid && modificationCounter > 0) {
                apply()
            }
        }
    }

    /** Dispatches the change and saves now. */
    fun apply() {
        invalid = false
        onChange.dispatch(LibEvent(LibEvent.CHANGE))
        save()
    }

    private fun save() {
        onBeforeSave.dispatch(LibEvent("beforeSave"))
        val task = SaveTask(json.toString())
        val e = TaskEvent("launch")
        e.target = task
        onSaveTaskLaunch.dispatch(e)
        task.start()
    }

    /** Reads the stored tree; an empty tree when nothing was stored. */
    fun load() {
        val text = DatabaseHolder.INSTANCE.database.jsonMapQueries.get(KEY).executeAsOneOrNull()?.value
        json = if (text == null) JSONObject() else JSONObject(text)
    }

    override fun toString(): String = json.toString(2)

    /** The "ui" section of the tree. */
    fun getUi(): Ui = Ui(json.optJSONObject("ui"))

    class Ui(private val json: JSONObject?) {
        /** Whether the app's UI is set to its dark theme ("ui/dark"). */
        fun isDark(): Boolean = json?.optBoolean("dark", false) ?: false
    }

    /**
     * Writes the JSON text on the writer thread, then finishes on the main thread.
     */
    private class SaveTask(private val text: String) : Task2() {
        override fun doStart() {
            writer.execute {
                DatabaseHolder.INSTANCE.database.jsonMapQueries.put(KEY, text)
                Handler(Looper.getMainLooper()).post { done() }
            }
        }
    }

    companion object {
        private const val KEY = "options"

        private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "options-save").apply { isDaemon = true } }

        private val instance = Options()

        @JvmStatic
        val read: Options
            get() = instance

        @JvmStatic
        val write: Options
            get() = instance

        @JvmStatic
        fun geti(write: Boolean): Options = instance
    }
}
