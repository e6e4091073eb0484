/*
 * Loads a bitmap for a BitmapTexture on a BitmapLoadTask and then hands it to the renderer as a GL
 * texture. A constructor records either a resource locator, an asset path or an existing texture.
 * doStart builds the texture if needed, picks a loader from the texture's path or locator, and
 * subscribes loadListener. The listener checks disposal, cancellation and errors, stores the
 * bitmap on the texture, and queues GL texture creation on the renderer before calling done.
 * doCancel detaches the listener before cancelling.
 */
package app.texture

import app.resource.AndroidResourceLocator
import rs.lib.android.bitmap.BitmapTask as BitmapLoadTask
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.RsError
import rs.lib.mp.display.AbstractTexture
import rs.lib.mp.display.BitmapDisplayObject
import rs.lib.mp.display.Debug2
import rs.lib.mp.display.Renderer
import rs.lib.mp.device2.AssetPath
import rs.lib.mp.device2.PlatformBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

class BitmapTextureLoadTask : AbstractTexture {
    /**
     * Both lateinit fields stay uninitialized for the texture constructor, and createTexture
     * checks path to detect that case.
     */
    private lateinit var locator: PlatformBase
    private lateinit var path: String
    private val renderer: Renderer
    private var loadTask: BitmapLoadTask? = null

    constructor(renderer: Renderer, locator: PlatformBase) {
        this.locator = locator
        // An empty path marks the locator case for createTexture.
        this.path = ""
        this.name = "resource:" + locator
        this.renderer = renderer

        // Each constructor throws unless threadController reports the calling thread as current,
        // so tasks must be built on that thread.
        if (!threadController.isCurrentThread()) throw RuntimeException("main thread, resource=$locator")
    }

    constructor(renderer: Renderer, path: String) {
        // A non-empty path selects the path branch in createTexture; an empty one would fall to
        // this empty AssetPath instead.
        this.locator = AssetPath("")
        this.path = path
        this.name = path
        this.renderer = renderer

        if (!threadController.isCurrentThread()) throw RuntimeException("main thread, path=$path")
    }

    /**
     * Wraps an already created texture, so path is never set and doStart reuses the texture as it
     * is.
     */
    constructor(texture: BitmapTexture) {
        this.name = texture.path
        this.renderer = texture.textureManager.renderer
        this.texture = texture
    }

    private fun createTexture() {
        // Returns early for the texture constructor, leaving the given texture untouched.
        // Otherwise doStart replaces texture with a new BitmapTexture on a new stage each time it
        // runs.
        if (!this::path.isInitialized) return
        texture = when {
            this.path == "" -> {
                BitmapTexture(this.renderer.createStage(), locator, this.filter, this.extraHeight)
            }
            else -> BitmapTexture(this.renderer.createStage(), this.path, this.filter, this.extraHeight)
        }
    }

    override fun doStart() {

        createTexture()

        if (!threadController.isCurrentThread()) throw RuntimeException("main thread, expecting GL thread")
        if (Debug2.enabled) Logger.logInfo("BitmapTextureLoadTask.doStart(), path=" + bitmapTexture.path + ", resource=" + bitmapTexture.resourceLocator)

        // A texture that already holds a bitmap finishes immediately without loading.
        if (bitmapTexture.bitmap != null) {
            done()
            return
        }


        val path = bitmapTexture.path
        val resourceLocator: Any? = bitmapTexture.resourceLocator
        // path takes precedence over resourceLocator. Only AssetPath and AndroidResourceLocator
        // are accepted; any other locator, or both values being null, throws.
        val loadTask = when {
            path != null -> BitmapLoadTask(path, this.renderer.name)
            resourceLocator != null -> when (resourceLocator) {
                is AssetPath -> BitmapLoadTask(resourceLocator.path, this.renderer.name)
                is AndroidResourceLocator -> BitmapLoadTask(resourceLocator.context, resourceLocator.resourceId, this.renderer.name)
                else -> throw IllegalStateException("Unexpected locator")
            }
            else -> {
                throw IllegalStateException("Unexpected input, path=" + path+ ", resource=" + resourceLocator)
            }
        }

        this.loadTask = loadTask


        // Subscribing before start means the finish event cannot be emitted before the listener is
        // attached.
        loadTask.onFinishSignal.add(loadListener)

        loadTask.start()

    }

    override fun doCancel() {
        // Removing the listener first keeps the cancelled load from running the completion logic;
        // nothing happens if no load is in flight.
        this.loadTask?.let {
            it.onFinishSignal.removeListener(loadListener)
            it.cancel()
            this.loadTask = null
        }
    }

    private val loadListener = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            // Clearing loadTask first makes a later doCancel a no-op for this finished load.
            loadTask = null
            if (isCancelled) Logger.logSevere("onBitmapLoadFinish, this task cancelled")
            val task = (event as TaskEvent).task as BitmapLoadTask
            task.onFinishSignal.removeListener(this)
            val renderer = texture.textureManager.renderer
            // If the renderer was disposed during the load, the state is recorded in the crash
            // reporter and the task ends with an error.
            if (renderer.isDisposed) {
                val error = "renderer is null"
                CrashReporter.setStringKey("key", "name=$name")
                CrashReporter.setBoolKey("isCancelled", this@BitmapTextureLoadTask.isCancelled)
                CrashReporter.setBoolKey("isDisposed", this@BitmapTextureLoadTask.isDisposed)
                CrashReporter.logException(IllegalStateException("PixiRenderer is already disposed, skipped"))
                errorFinish(RsError("error", error))
                return
            }
            // A cancelled loader cancels this task too, rather than finishing it.
            if (task.isCancelled) {
                this@BitmapTextureLoadTask.cancel()
                return
            }

            val error = task.error
            if (error == null) {
                val bitmap = task.bitmap
                if (bitmap == null) {
                    val message = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=" + bitmapTexture.name + ", error=" + task.error + ", cancelled=" + task.isCancelled + ", finished=" + task.isFinished
                    Logger.logSevere(message)
                    errorFinish(RsError("error", message))
                    task.releaseBitmap()
                    return
                }
                // Either the texture was disposed or another load already filled it; the new
                // bitmap is released so that only one is kept, and the task still finishes
                // successfully.
                if (texture.isDisposed || bitmapTexture.bitmap != null) {
                    Logger.logInfo("rare case to release bitmap, bitmapTexture.name=" + bitmapTexture.name)
                    task.releaseBitmap() // it is rare case to leak a bitmap
                    done()
                    return
                }
                bitmapTexture.bitmap = bitmap
                // GL work runs later as a renderer post task and is skipped if the texture has
                // been disposed by then; done is called without waiting for it.
                renderer.addPostTask {
                    if (texture.isDisposed) return@addPostTask
                    texture.createGLTexture()
                }
                done()
            }
            else {
                errorFinish(error)
            }
        }
    }

    override fun doFinish(e: TaskEvent) {

    }

    /**
     * Throws ClassCastException if texture holds any type other than BitmapTexture.
     */
    val bitmapTexture: BitmapTexture
    get() =  texture as BitmapTexture

    /**
     * Returns a new load task for the same texture on every create call.
     */
    class BitmapTextureLoadTaskFactory(private val texture: BitmapTexture) : BitmapDisplayObject.Factory() {

        override fun create(): BitmapDisplayObject? {
            return BitmapTextureLoadTask(this.texture)
        }

    }
}
