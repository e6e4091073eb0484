/*
 * Downloads text from url through a child TextDownloadTask, parses it in a child JsonParseTask and
 * publishes the result in json. doInit and doRetry both go through load, which builds a new
 * download task each time. When the download finishes, onDownloadFinish may keep the text and then
 * queues the parse. The parse task turns a failure reply into an RsError via buildError, and only
 * a successful parse writes owner.json and calls onLoaded, so subclasses can read json there.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.Logger
import rs.lib.mp.RsError
import rs.lib.mp.download.TextDownloadTask
import rs.lib.mp.download.TextDownloadTaskFactory
import rs.lib.mp.event.LibEvent
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.platformFactoryAlt
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

/**
 * Downloads json and provides error handling.
 */

open class JsonDownloadTask @JvmOverloads constructor(
	val url: String,
	private val keepText: Boolean = false
) : ParentTask() {

	/**
	 * Set only when keepText is true, to the text of the latest successful download.
	 */
	var cachedText: String? = null
		private set
	var json: JsonElement? = null

	private var textDownloadTask: TextDownloadTask? = null

	/**
	 * Set by client.
	 */
	var reload = false

	/**
	 * Set only in dev mode, whatever keepText says.
	 */
	var lastDownloadedText: String? = null
		private set

	/**
	 * Returns an error when result equals failure, or else when an error object exists, whose \$t
	 * string becomes the internal message; null means the reply is usable. The failure check runs
	 * first, so a reply with both carries the whole json as its message.
	 */
	private fun buildError(json: JsonObject?): RsError? {
		if (json == null) {
			throw RuntimeException("json is null, url=$url")
		}
		val result = JsonUtils.findString(json,"result")
		if (result != null && result == "failure") {
			val error = RsError("error", ErrorStrings.translate("Update error"))
			error.setInternalMessage(JsonUtils.toJsonString(json))
			return error
		}

		val errorObject = JsonUtils.findObject(json, "error")
		if (errorObject != null) {
			val errorText = JsonUtils.findString(errorObject, "\$t")
			val error = RsError("error", ErrorStrings.translate("Update error"))
			error.setInternalMessage(errorText)
			return error
		}

		return null
	}

	override fun doInit() {
		platformFactoryAlt.ensureReady()
		load(reload)
	}

	override fun doRetry(retry: Boolean) {
		Logger.logInfo("JsonDownloadTask.doRetry(), url=" + url)
		load(retry)
	}

	private fun onDownloadFinish(event: LibEvent) {
		val task = (event as TaskEvent).task as TextDownloadTask
		// The listener is removed first, so a finished task calls back once; a failed download
		// returns before any parse is queued.
		task.onFinishSignal.remove(this::onDownloadFinish)

		if (!task.isSuccess) return

		// A mismatch is only reported; the text of the finishing task is still parsed.
		if (task != textDownloadTask) {
			CrashReporter.setStringKey("url", url)
			Logger.logInfo("JsonDownloadTask.onDownloadFinish(), task=" + task.hashCode() + ", textDownloadTask=" + (if (textDownloadTask != null) textDownloadTask.hashCode() else 0))
			CrashReporter.logException(IllegalStateException("textDownloadTask and task mismatch"))
		}

		val text = checkNotNull(task.getText())
		if (Flags.devMode) {
			lastDownloadedText = text
		}

		if (keepText) {
			cachedText = text
		}
		add(JsonParseTask(this, text))
	}

	private fun load(retry: Boolean) {
		Logger.logInfo("JsonDownloadTask.load(), url=$url, this=${hashCode()}")
		val downloadTask = TextDownloadTaskFactory.instance.createTextTask(url)

		downloadTask.setReload(retry)
		downloadTask.setDebugName("JsonDownloadTask.name=" + name)
		downloadTask.setCallerConstructionStack(constructionStack)
		downloadTask.userCanRetryAfterError = userCanRetryAfterError
		downloadTask.onFinishSignal.add(this::onDownloadFinish)
		// Replaced on every load, so after a retry the finish check compares against the newest
		// task.
		textDownloadTask = downloadTask
		add(downloadTask)
	}

	fun getJsonArray(): JsonArray? {
		val d = json
		// jsonArray throws IllegalArgumentException when json is set but is not a JsonArray; only
		// an unset json yields null.
		return d?.jsonArray
	}

	protected open fun onLoaded() {
	}

	fun getJsonObject(): JsonObject? {
		val d = json
		// Null both when nothing is parsed yet and when the root is an array or primitive.
		return if (d is JsonObject) {
			d.jsonObject
		} else null
	}

	init {
		name = "JsonDownloadTask, url=$url"
	}

	class JsonParseTask(private val owner: JsonDownloadTask, private val sourceText: String) : ThreadTask() {

		private var parsed: JsonElement? = null

		override fun doFinish(e: TaskEvent) {
			super.doFinish(e)
			if (!this.isSuccess) return
			// Reached only on success, so a parse error or failure reply leaves the previous json
			// in place.
			owner.json = parsed
			owner.onLoaded()
		}

		override fun doRun() {
			var json: JsonElement? = null
			try {
				json = JsonUtils.parse(this.sourceText)
				parsed = json
			} catch (e: SerializationException) {
				errorFinish(RsError("loadError", ErrorStrings.translate("Error"), e.message))
				return
			} catch (e: IllegalStateException) {
				errorFinish(RsError("loadError", ErrorStrings.translate("Error"), e.message))
				return
			}

			if (json == null) {
				errorFinish(RsError("loadError", ErrorStrings.translate("Error"), "json is null"))
				return
			}

			// Only object roots are checked for failure replies; any other root succeeds.
			if (json is JsonObject) {
				val error = owner.buildError(json)
				if (error != null) {
					errorFinish(error)
					return
				}
			}
		}
	}
}
