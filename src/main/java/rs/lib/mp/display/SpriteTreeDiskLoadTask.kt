/*
 * Loads a sprite tree from two assets sharing one base path: path.png as a texture with the given
 * filter, and path.bin as an FbDisplayObject description. doInit creates both subtasks and
 * registers them with add. When doFinish runs after a successful load, it pairs the texture and
 * the parsed FbDob into a SpriteTree exposed through spriteTree and tree.
 */
package rs.lib.mp.display

import rs.lib.mp.device2.AssetPath
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.fb.FbBuilderFactory
import rs.lib.mp.fb.FbDob
import rs.lib.mp.fb.FbDobHolder

class SpriteTreeDiskLoadTask(renderer: Renderer, private val path: String, private val filter: Int) : RendererObject(renderer) {
    private lateinit var textureLoadTask: BitmapDisplayObject
    private lateinit var dobTreeTask: FbDobHolder
    private var dobTree: FbDob? = null

    /**
     * The loaded tree, null until the task succeeded
     */
    val spriteTree: SpriteTree?
        get() = helper

    val tree: SpriteTree?
        get() = helper

    init {
        setName("SpriteTreeDiskLoadTask(), path=$path")
    }

    public override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!this.isStarted) {
            return
        }

        // On failure the texture is disposed here when its task was created, since no SpriteTree
        // will take it over.
        if (!this.isSuccess) {
            if (this::textureLoadTask.isInitialized) {
                textureLoadTask.texture.dispose()
            }
            return
        }

        val wrapper = dobTreeTask.wrapper as FbDob
        this.dobTree = wrapper
        val texture = textureLoadTask.texture
        texture.setName(path)
        // From here the SpriteTree holds the texture and disposes it in its own dispose.
        this.helper = SpriteTree(texture, wrapper)
    }

    protected override fun doInit() {
        if (this.renderer.isDisposed) {
            cancel()
            return
        }

        val pngPath = path + ".png"
        var task = TextureFactory.INSTANCE.createFromLocator(this.renderer,AssetPath(pngPath))
        task.filter = this.filter
        add(task)
        textureLoadTask = task

        val binPath = path + ".bin"

        dobTreeTask = FbBuilderFactory.INSTANCE.create(AssetPath(binPath), "FbDisplayObject")
        add(dobTreeTask)
    }

    public override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
