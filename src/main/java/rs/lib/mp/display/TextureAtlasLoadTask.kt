package rs.lib.mp.display

import rs.lib.mp.DpiScale
import rs.lib.mp.Logger
import rs.lib.mp.fb.FbBuilderFactory
import rs.lib.mp.fb.FbDobHolder
import rs.lib.mp.fb.FbTextureAtlas as MpFbTextureAtlas
import rs.lib.mp.device2.AssetPath
import rs.lib.mp.device2.PlatformBase
import rs.lib.mp.task.ListenerTask
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Task that loads *.bin and .png files, creates TextureAtlas.
 */
class TextureAtlasLoadTask : ParentTask {
    var path: String? = null
        set(value) {
            field = value
            setName("TextureAtlasLoadTask, path=$value")
        }

    private var pngPath: String? = null
    private lateinit var mainTask: ParentTask
    private var pngResourceLocator: PlatformBase? = null
    private var binResourceLocator: PlatformBase? = null
    private var extension = "png"

    /**
     * -1 not set
     */
    private var sizeHint = -1

    /**
     * Texture filter mode
     */
    private var filter = 1

    /**
     * -1 not set, otherwise the dpi folder name is inserted after the first path segment.
     */
    @JvmField
    var dpiId = -1

    @JvmField
    var hackScale:  Float = 1f

    /**
     * -1 not set
     */
    @JvmField
    var extraHeight = -1

    /**
     * Loads .bin - texture atlas file
     */
    private lateinit var binLoadTask: FbDobHolder

    /**
     * Loads the texture
     */
    private lateinit var baseTextureTask: BitmapDisplayObject

    /**
     * Atlas result
     */
    private lateinit var atlas: TextureAtlas

    /**
     * Construct with texture path
     * @param path path to texture and atlas, without extension
     * @param filter texture filter mode
     */
    constructor(renderer: Renderer, path: String, filter: Int) : super() {
        this.renderer = renderer
        setName("TextureAtlasLoadTask, path=$path")
        this.filter = filter
        this.path = path
    }

    /**
     * @param pngResourceLocator locator of the .png texture
     * @param binResourceLocator locator of the .bin atlas data
     */
    constructor(renderer: Renderer, pngResourceLocator: PlatformBase, binResourceLocator: PlatformBase, filter: Int) : super() {
        this.renderer = renderer
        this.pngResourceLocator = pngResourceLocator
        this.binResourceLocator = binResourceLocator
        this.filter = filter
    }

    /**
     * Loaded atlas, available after the task succeeded
     */
    fun getAtlas(): TextureAtlas {
        return atlas
    }

    /**
     * Loaded atlas, or null while it is not built (loading, failed or cancelled)
     */
    fun getTextureAtlas(): TextureAtlas? = if (this::atlas.isInitialized) atlas else null

    override fun doInit() {
        pngPath = null
        var path = path
        val resourceId = pngResourceLocator
        // With neither a path nor a png locator there is nothing to load, so no child tasks are
        // added and the task finishes empty.
        if (path == null && resourceId == null) {
            return
        }

        // A disposed renderer cannot receive the texture, so loading is cancelled before any child
        // task is created.
        if (renderer.isDisposed()) {
            cancel()
            return
        }

        mainTask = ParentTask()
        mainTask.setName("TextureAtlasLoadTask.mainTask")

        if (dpiId != -1) {
            // The dpi folder is only applied to a path; a task built from locators must keep dpiId
            // at -1 or this throws.
            checkNotNull(path)
            // place cursor to add dpi path
            val pos = path.indexOf("/")
            var prefix: String? = null
            if (pos != -1) {
                // 1 is size of /
                prefix = path.substring(0, pos)
                path = path.substring(pos + 1)
            }
            // Example: path "landscape/sky" with dpiId selecting name "hdpi" becomes
            // "landscape/hdpi/sky"; a path with no "/" just gets the dpi folder in front.
            path = DpiScale.INSTANCE.dpiNames[dpiId] + "/" + path
            if (prefix != null) {
                path = "$prefix/$path"
            }
        }

        if (path != null) {
            // extension is always "png", so pngPath is set whenever a path is given.
            if ("png" == extension) {
                pngPath = "$path.png"
            }
            val pngPath = pngPath
            if (pngPath != null) {
                val task = TextureFactory.INSTANCE.createFromLocator(renderer, AssetPath(pngPath))
                task.setFilter(filter)
                task.setExtraHeight(extraHeight)
                this.baseTextureTask = task
                mainTask.add(task)
            }

            val task = FbBuilderFactory.INSTANCE.create(AssetPath("$path.bin"), "FbTextureAtlas")
            mainTask.add(task)
            binLoadTask = task
        } else if (resourceId != null) {
            setName("TextureAtlasLoadTask, pngResourceId=$resourceId")
            val task = TextureFactory.INSTANCE.createFromLocator(renderer, resourceId)
            task.setFilter(filter)
            task.setExtraHeight(extraHeight)
            this.baseTextureTask = task
            mainTask.add(task)

            // The locator constructor sets both locators together, so a png locator without a bin
            // locator breaks that rule.
            val bnrl = binResourceLocator ?: throw IllegalStateException("Required value was null.")

            val finalTask = FbBuilderFactory.INSTANCE.create(bnrl, "FbTextureAtlas")
            mainTask.add(finalTask)
            binLoadTask = finalTask
        }
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    private val finishListener: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled or failed load leaves atlas unset, so getAtlas() must not be called
            // after it.
            if (mainTask.isCancelled()) {
                return
            }
            val error = mainTask.getError()
            if (error != null) {
                // The error is only logged here; the task still finishes, and requestAtlas then
                // reports null.
                Logger.logInfo("TextureAtlasLoadTask error=$error, path=$path")
                return
            }
            //transfer bin data to GL render thread
            val task = ListenerTask()
            task.setName("TextureAtlasLoadTask, glTask")
            // The ListenerTask keeps this parent task unfinished until the atlas is built on the
            // renderer thread and done() is called.
            add(task)
            val renderer = renderer
            renderer.threadController.post {
                if (isCancelled()) return@post
                if (isDisposed()) return@post
                // Runs on the renderer thread, so the task may have been cancelled or disposed
                // after posting; building then would touch a texture that is being released.
                atlas = buildAtlas(binLoadTask.wrapper as MpFbTextureAtlas)
                mainTask.remove(binLoadTask)
                task.done()
            }
        }
    }

    private fun buildAtlas(data: MpFbTextureAtlas): TextureAtlas {
        val texture = baseTextureTask.texture
        texture.setDpiId(dpiId)
        texture.setHackScale(hackScale)
        texture.setName(path)
        return TextureAtlas(texture, data)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (Debug2.enabled) Logger.logInfo("TextureAtlasLoadTask.doFinish(), path=" + path + ", name=" + getName())
    }

    override fun doDispose() {
        // atlas is set only on success, so disposing it at any other time would touch an
        // uninitialized lateinit.
        if (isSuccess()) {
            atlas.dispose()
        }

        // Child tasks exist only when doInit created them; the base texture is disposed whether or
        // not it finished loading.
        if (this::baseTextureTask.isInitialized && !baseTextureTask.isFinished) baseTextureTask.cancel()
        if (this::baseTextureTask.isInitialized) baseTextureTask.texture.dispose()
        if (this::binLoadTask.isInitialized && !binLoadTask.isFinished) binLoadTask.cancel()
    }

    /**
     * Delivers the atlas to the callback, or null when loading failed.
     */
    fun requestAtlas(callback: ReadyCallback) {
        if (isSuccess()) {
            callback.onReady(atlas)
            return
        }
        // Lets a caller get the atlas before this task finishes, as long as both the texture and
        // the bin data have already loaded.
        if (!this::binLoadTask.isInitialized || !binLoadTask.isSuccess()) {
            callback.onReady(null)
            return
        }
        if (!baseTextureTask.isSuccess()) {
            callback.onReady(null)
            return
        }
        // Builds on the calling thread, unlike the posted build in finishListener.
        atlas = buildAtlas(binLoadTask.wrapper as MpFbTextureAtlas)
        remove(binLoadTask)
        callback.onReady(atlas)
    }

    interface ReadyCallback {
        fun onReady(atl: TextureAtlas?)
    }

    private lateinit var renderer: Renderer

    companion object
}
