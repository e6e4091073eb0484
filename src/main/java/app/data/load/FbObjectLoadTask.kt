/*
 * Loads a flatbuffers payload and turns it into an object, as an asynchronous task. doStart starts
 * an inner LoadTask, which opens the resource locator as a stream, reads all of its bytes, and
 * decodes them. Decoding uses a factory from FbRegistry keyed by mpResourceId, or the given Parser
 * when there is no id. When the inner task finishes, LoadListener copies its error, or its wrapper
 * and decoded value, onto this task and then finishes it.
 */
package app.data.load

import android.os.Bundle
import app.resource.AndroidResourceLocator
import com.google.flatbuffers.Table
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import rs.lib.mp.AppContext
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.Logger
import rs.lib.mp.RsError
import rs.lib.mp.device2.AssetPath
import rs.lib.mp.device2.PlatformBase
import rs.lib.mp.fb.FbDobHolder
import rs.lib.mp.fb.FbRegistry
import rs.lib.mp.fb.FbWrapper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

/**
 * Loads an object from a flatbuffers resource.
 */
class FbObjectLoadTask: FbDobHolder {
	private var loadTask: ThreadTask? = null
	/**
	 * When this is set, decoding goes through the registry factory and parser is never read; only
	 * the third constructor sets it.
	 */
	private var mpResourceId: String? = null

	/**
	 * The mpResourceId constructor leaves this uninitialized; doRun reads it only when
	 * mpResourceId is null, which holds just for the other two constructors.
	 */
	private lateinit var parser: Parser<*>
	private var resourceLocator: PlatformBase? = null
	var loadedObject: Any? = null
		private set
	val bundle: Bundle
	constructor(resourceLocator: PlatformBase, parser: Parser<*>) {
		this.resourceLocator = resourceLocator
		this.parser = parser
	}

	/**
	 * Loads from an asset or file path, decoding with the given parser.
	 */
	constructor(path: String, parser: Parser<*>) : this(AssetPath(path), parser) {
		name = "FbObjectLoadTask, path=$path"
	}

	constructor(resourceLocator: PlatformBase, mpResourceId: String) {
		name = "FbObjectLoadTask, mpResourceId=$mpResourceId"
		this.resourceLocator = resourceLocator
		this.mpResourceId = mpResourceId
	}

	/**
	 * Only a started, still-running inner task is cancelled; LoadListener then sees isCancelled
	 * and returns without finishing this task.
	 */
	override fun doCancel() {
		val task = loadTask
		if (task != null && task.isRunning) {
			task.cancel()
		}
	}

	override fun doStart() {
		val task = LoadTask()
		loadTask = task
		val listener = LoadListener(task, this)
		task.onFinishCallback = listener
		task.start()
	}

	// load fb from platform wrapped resource to native type
	private inner class LoadTask : ThreadTask() {
		var result: FbWrapper? = null
		var loadedValue: Any? = null

		override fun doRun() {
			var stream: InputStream? = null
			try {
				var result: InputStream? = null
				val resourceLocator = resourceLocator
				if (resourceLocator is AssetPath) {
					val assets = AppContext.context.assets
					var path = resourceLocator.path
					var hasForcedAssets = false
					var forceFileUri = false
					if (!path.contains("://") && !path.startsWith("/")) {
						forceFileUri = true
					} else if (path.startsWith("assets://")) {
						path = path.substring(9)
						hasForcedAssets = true
					}
					if (forceFileUri || hasForcedAssets) {
						result = assets.open(path)
					} else {
						CrashReporter.setStringKey("path", path)
						val file = File(path)
						result = FileInputStream(file)
					}
				} else if (resourceLocator is AndroidResourceLocator) {
					val resourceLocator: AndroidResourceLocator = resourceLocator
					val rawId = resourceLocator.resourceId
					name = "FbObjectLoadTask, resourceId=$rawId"
					val androidContext = resourceLocator.context
					result = androidContext.getResources().openRawResource(rawId)
				} else {
					throw IllegalStateException("Unexpected input, resourceLocator=$resourceLocator")
				}
				stream = result
				val fbBuffer = result!!.readBytes()

				val mpResourceId = mpResourceId
				if (mpResourceId != null) {
					// A missing factory makes checkNotNull throw, and the catch below turns that
					// into a task error.
					val factory = checkNotNull(FbRegistry.INSTANCE.factories[mpResourceId])
					val wrapper = factory.create(ByteBuffer.wrap(fbBuffer)) as FbWrapper
					loadedValue = wrapper.native
					this.result = wrapper
				} else {
					loadedValue = parser.parse(ByteBuffer.wrap(fbBuffer))
				}
			} catch (e: Exception) {
				if (Flags.reportExceptions) {
					CrashReporter.logException(e)
				}
				Logger.logSevere(Logger.stackTraceOf(e))
				val error = RsError("error", "FBObject load error")
				error.setInternalMessage(e.message)
				errorFinish(error)
			} finally {
				// stream is null when opening failed, so there is nothing to close; errors from
				// close are dropped.
				if (stream != null) {
					try {
						stream.close()
					} catch (ignored: IOException) {
					}
				}
			}
		}
	}

	private class LoadListener(
			private val loadTask: LoadTask,
			private val owner: FbObjectLoadTask
	) : Task2.OnFinishCallback {

		override fun onFinish(e: TaskEvent) {
			if (loadTask.isCancelled) {
				return
			}
			val error = loadTask.error
			if (error != null) {
				owner.errorFinish(error)
				return
			}
			// The wrapper and value are copied before done so that anything reacting to completion
			// can read them; the wrapper is null on the parser path.
			owner.setWrapper(loadTask.result)
			owner.loadedObject = loadTask.loadedValue
			owner.done()
		}
	}

	fun putFloat(key: String, v: Float) {
		bundle.putFloat(key, v)
	}

	interface Parser<T : Table?> {
		fun parse(buffer: ByteBuffer): T
	}

	init {
		bundle = Bundle()
	}
}
