/*
 * Loads a set of skeleton binaries as child tasks and, once they all succeed, turns each loaded
 * flatbuffer into DragonBonesData and registers it under its skeleton name in an
 * ArmatureFactoryCollection exposed as result. Callers queue skeletons with addSkeletons before
 * the task initialises, because doInit is what adds the queued load tasks as children. A sprite
 * tree load task is added beside them only when loader is set, and its tree is passed to the
 * collection. doStart records the start time so doFinish can log the elapsed milliseconds.
 */
package app.load.armature

import com.google.flatbuffers.Table
import dragonBones.objects.DragonBonesData
import dragonBones.objects.fb.DragonBonesDataParser
import java.nio.ByteBuffer
import rs.lib.mp.Logger
import rs.lib.android.dragonBones.fb.FbArmature
import rs.lib.android.loader.FbArmatureReader
import rs.lib.android.loader.FlatBufferLoadTask
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.SpriteTree
import rs.lib.mp.display.SpriteTreeDiskLoadTask
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.TaskEvent

class ArmatureCollectionLoadTask(basePath: String) : ParentTask() {
    /**
     * Always ends with a slash, because init appends one to the constructor argument.
     */
    private val basePath: String
    private var loader: GlStageRenderer? = null
    private var extension: String? = null
    private var rootTask: SpriteTreeDiskLoadTask? = null
    private val skeletonTasks = ArrayList<FlatBufferLoadTask>()
    private var startTime: Long = 0
    lateinit var result: ArmatureFactoryCollection

    fun addSkeletons(skeletonPaths: Array<String>, scale:Float) {
        for (skeletonPath in skeletonPaths) {
            var path: String = skeletonPath
            var basePath = this.basePath
            // a path with a directory part replaces the base path
            val slashIndex = skeletonPath.lastIndexOf("/")
            if (slashIndex != -1) {
                basePath = skeletonPath.substring(0, slashIndex + 1)
                path = skeletonPath.substring(slashIndex + 1)
            }
            val task = FlatBufferLoadTask("assets://$basePath$path.bin", TableParser())
            task.name = path
            task.setExtra("extra_scale", scale)
            skeletonTasks.add(task)
        }
    }

    override fun doFinish(event: TaskEvent) {
        // On failure result is never assigned, so reading this lateinit property then throws.
        if (!isSuccess) return

        // The tree must be present once the root task has succeeded; without a root task the
        // collection gets null.
        val basePath: SpriteTree? = if (rootTask != null) checkNotNull(rootTask!!.tree) else null
        val setup = ArmatureFactoryCollection(basePath)
        for (i in 0 until skeletonTasks.size) {
            val skeletonTask = skeletonTasks[i]
            // The name set in addSkeletons, without any directory part, is the key the data is
            // registered under.
            val skeletonName = checkNotNull(skeletonTask.name)
            val data: DragonBonesData = DragonBonesDataParser.parseSkeletonData(
                    FbArmatureReader(skeletonTask.result as FbArmature).read())
            data.scale = skeletonTask.extras.getFloat("extra_scale")
            setup.add(skeletonName, data)
            // Each skeleton task is detached from this parent once its data has been taken.
            remove(skeletonTask)
        }
        result = setup
        if (Logger.isDebugEnabled) {
            Logger.debug("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", System.currentTimeMillis() - startTime)
        }
    }

    override fun doInit() {
        if (loader != null) {
            // Runs only when loader is set, and this task is kept in rootTask so doFinish can take
            // its tree.
            val treeTask = SpriteTreeDiskLoadTask(loader!!, basePath + extension, 4)
            add(treeTask)
            rootTask = treeTask
        }
        for (i in 0 until skeletonTasks.size) {
            val skeletonTask = skeletonTasks[i]
            add(skeletonTask)
        }
    }

    override fun doStart() {
        super.doStart()
        startTime = System.currentTimeMillis()
    }

    init {
        name = "ArmatureFactoryCollectionLoadTask(), basePath=$basePath"
        this.basePath = "$basePath/"
    }

    /**
     * The parsed table is built by FbArmature, which is what doFinish casts each skeleton result
     * back to.
     */
    internal class TableParser : FlatBufferLoadTask.Parser<Table> {
        override fun parse(byteBuffer: ByteBuffer): Table {
            return FbArmature.fromByteBuffer(byteBuffer)
        }
    }
}
