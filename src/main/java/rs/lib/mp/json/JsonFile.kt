package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.file.TextDiskLoadTask

/**
 * Loads a json object from a "cache://" or "assets://" path. The text is read on the IO executor;
 * parsing, [onLoaded] and the finish happen on this task's thread. With [isIgnoreMissing] a
 * missing file finishes without json and without error.
 */
open class JsonFile(val path: String) : rs.lib.mp.task.Task2() {
    var isIgnoreMissing = false

    var json: JsonObject? = null
        private set

    init {
        name = "JsonFile, $path"
    }

    override fun doStart() {
        val task = TextDiskLoadTask(path)
        task.isUseCache = isIgnoreMissing
        task.onFinishSignal.add(LibEventListener<LibEvent> {
            val error = task.error
            val text = task.text
            threadController.post { onTextReady(text, error) }
        })
        task.start()
    }

    private fun onTextReady(text: String?, error: RsError?) {
        if (isCancelled || isFinished) return
        if (error != null) {
            errorFinish(error)
            return
        }
        if (text != null) {
            val parsed = JsonUtils.parseJson(text)
            if (parsed == null) {
                errorFinish(RsError("error", "Not a json object, path=$path"))
                return
            }
            json = parsed
            onLoaded(parsed)
        }
        done()
    }

    /**
     * Called with the loaded json before the task finishes.
     */
    protected open fun onLoaded(json: JsonObject) {
    }
}
