/*
 * Loads a photo landscape's textures as one parent task. For remote ids it first queues a deferred
 * download of the landscape files, then adds the photo texture load and, when the manifest has
 * them, depth, parallax and water-mask grayscale loads. doStart creates the textures and child
 * tasks, and doFinish reads them, so doStart must run first. On cancel or error, doFinish disposes
 * every texture it made. On success it sets the scale, takes the photo's 8-bit mask, fills a
 * missing water mask rect, and queues GL texture creation on the renderer thread.
 */
package yo.lib.gl.stage.landscape.photo

import android.annotation.TargetApi
import android.graphics.Bitmap
import rs.lib.mp.Logger
import rs.lib.mp.LogBuffer
import app.texture.BitmapTexture
import rs.lib.android.bitmap.BitmapData
import rs.lib.android.bitmap.BitmapData as ByteBufferBitmapData
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.BitmapDisplayObject as TextureLoadTask
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent

/**
 * The view must already have a landscape, and init fails fast otherwise; the texture properties
 * can be read from outside but are only assigned by this task.
 */
class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : ParentTask() {
    var texture: BitmapTexture? = null
        private set
    private var photoTextureLoadTask: PhotoTextureLoadTask? = null
    var depthTexture: BitmapTexture? = null
        private set
    var parallaxTexture: BitmapTexture? = null
        private set
    private var parallaxTextureLoadTask: TextureLoadTask? = null
    /**
     * Equals 1 divided by the photo texture's sample size and is set in doFinish, so a sample size
     * of 2 gives 0.5; it stays 1 until then.
     */
    @JvmField
    var scale = 1f

    /**
     * Taken from the photo load task on success, which only fills it because doStart sets
     * createMaskBitmap8.
     */
    var maskBitmap8: Bitmap? = null
        private set
    var waterMaskTexture: BitmapTexture? = null
        private set

    init {
        check(landscapeView.landscape != null) {
            "view.landscape is null unexpectedly"
        }
        name = "PhotoLoadTask(), landscape.id=${landscapeView.info.landscapeInfo.id}"
    }

    override fun doStart() {
        check(landscapeView.landscape != null) {
            "myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}," +
                " v.name=${landscapeView.name}"
        }
        val landscapeInfo = landscapeView.info.landscapeInfo
        // Content URIs need no local path, but any other landscape must have one; the exception
        // carries the log buffer for diagnosis.
        if (!landscapeInfo.isContentUri && landscapeInfo.getLocalPath() == null) {
            throw java.lang.RuntimeException(
                """
    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...
    $landscapeInfo, log...
    ${LogBuffer.buffer}
""".trimIndent()
            )
        }
        val id = landscapeInfo.id

        val info = landscapeView.info
        val manifest = info.manifest

        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterManifest = manifest.water

        if (id.startsWith("http") || id.startsWith("https")) {
            // The download group is built only when the BuilderTask runs; if isFinished is already
            // true by then, an empty group is returned and nothing is downloaded.
            val filesTask = BuilderTask(getPlatformFactoryAlt(),
                 object : TaskBuilder {
                        override fun build(): Task2 {
                            val group = ParentTask()
                            if (isFinished) return group
                            group.add(landscapeView.createFileDownloadTask("mask.png"))
                            group.add(landscapeView.createFileDownloadTask("photo.jpg"))
                            if (depthInfo != null) group.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                            // Parallax and water-mask downloads are added with true as the extra
                            // argument, while the mask, photo and depth downloads are not.
                            if (parallaxInfo != null) group.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                            if (waterManifest != null) group.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                            return group
                        }
                    })
            filesTask.name = "PhotoLoadTask.filesDownloadTask"

            // Added before the load tasks below, which read the files it fetches.
            add(filesTask, false, "successive")
        }

        val name = landscapeInfo.getManifest().name
        val t = BitmapTexture(landscapeView.renderer.textureManager, 2)
        val builder = PhotoTextureLoadTask.Builder(t, info)
        builder.cleanAlphaForFirstPixelRow = true
        t.loadTaskBuilder = builder
        // The cast exposes createMaskBitmap8, which must be set so doFinish can read maskBitmap8
        // from this task.
        val photoTask = builder.create() as PhotoTextureLoadTask
        photoTask.createMaskBitmap8 = true
        photoTextureLoadTask = photoTask
        t.name = "photo, landscape.name=$name"
        add(photoTask, false, "successive")

        texture = t

        if (depthInfo != null) {
            // The file name is prefixed with info.id when present, so id "abc" gives
            // "abc_depth_map.jpg"; otherwise it is "depth_map.jpg", the name used by the download
            // step.
            val filename = if (info.id != null) info.id + "_depth_map.jpg" else "depth_map.jpg"
            val map = BitmapTexture(landscapeView.renderer.textureManager, 2)
            val builder = LandscapeGrayscaleTextureLoadTask.Builder(map,  landscapeInfo, filename)
            add(builder.create(), false, "successive")
            map.loadTaskBuilder = builder
            map.name = "depth, landscape.name=$name"
            depthTexture = map
        }
        if (parallaxInfo != null) {
            val filename = if (info.id != null) info.id + "_parallax_map.jpg" else "parallax_map.jpg"
            val map = BitmapTexture(landscapeView.renderer.textureManager, 2)
            val builder = LandscapeGrayscaleTextureLoadTask.Builder(map,  landscapeInfo, filename)
            val loadTask = builder.create()
            // Kept so doFinish can drop the parallax texture when this child reports an error.
            parallaxTextureLoadTask = loadTask
            add(loadTask, true, "successive")
            map.loadTaskBuilder = builder
            map.name = "parallax, landscape.name=$name"
            parallaxTexture = map
        }
        if (waterManifest != null) {
            val filename = if (info.id != null) info.id + "_water_mask.png" else "water_mask.png"
            val map = BitmapTexture(landscapeView.renderer.textureManager, 2)
            val builder = LandscapeGrayscaleTextureLoadTask.Builder(map,  landscapeInfo, filename)
            // Only the water mask overrides the start sample size, and getMaskAABB later scans
            // this bitmap's pixels.
            builder.setStartSampleSize(1)
            add(builder.create(), true, "successive")
            map.loadTaskBuilder = builder
            map.name = "water mask, landscape.name=$name"
            waterMaskTexture = map
        }
    }
    @TargetApi(12)
    override fun doFinish(e: TaskEvent) {
        // Fails if doStart never ran, since the photo task is created there.
        if (photoTextureLoadTask == null) throw IllegalStateException("Required value was null.")

        super.doFinish(e)
        // Each texture is disposed and its field cleared, so callers never see a disposed texture
        // after a failed or cancelled load.
        if (isCancelled || error != null) {
            if (texture != null) {
                texture!!.dispose()
                texture = null
            }

            if (depthTexture != null) {
                depthTexture!!.dispose()
                depthTexture = null
            }
            if (parallaxTexture != null) {
                parallaxTexture!!.dispose()
                parallaxTexture = null
            }
            if (waterMaskTexture != null) {
                waterMaskTexture!!.dispose()
                waterMaskTexture = null
            }
            // While the photo task is still running it is cancelled and its mask bitmap is left
            // alone; otherwise the finished task's mask bitmap is recycled and the reference
            // dropped.
            if (photoTextureLoadTask!!.isRunning) {
                photoTextureLoadTask!!.cancel()
            } else {
                val bitmap = photoTextureLoadTask!!.maskBitmap8
                if (bitmap != null) {
                    bitmap.recycle()
                }
                photoTextureLoadTask = null
            }
            return
        }
        // Reached only when the parent task succeeded, so a failed parallax child leaves
        // parallaxTexture null instead of holding an unloaded texture.
        if (parallaxTextureLoadTask?.error != null) {
            if (parallaxTexture != null) {
                parallaxTexture!!.dispose()
            }
            parallaxTexture = null
        }

        if (texture == null) throw IllegalStateException("Required value was null.")
        texture!!.also {
            scale = 1 / it.getSampleSize().toFloat()

            maskBitmap8 = photoTextureLoadTask!!.maskBitmap8
            val waterMask = waterMaskTexture
            if (waterMask != null && waterMask.bitmap != null) {
                val water = landscapeView.info.water
                if (water == null) throw IllegalStateException("Required value was null.")
                // The rect is computed once from the water mask, and a maskRect already present is
                // kept.
                if (water.maskRect == null) {
                    water.maskRect = getMaskAABB(waterMask.bitmap!!)
                }
            }

            // GL textures are created on the texture manager's thread
            it.textureManager.renderer.threadController.queueEvent {
                // The texture may be disposed between queueing and running; in that case none of
                // the four GL textures are created.
                if (it.isDisposed) return@queueEvent
                it.createGLTexture()
                depthTexture?.createGLTexture()
                parallaxTexture?.createGLTexture()
                waterMaskTexture?.createGLTexture()
            }
        }
    }

    /**
     * Treats the buffer as one byte per pixel in row-major order, with any non-zero byte counting
     * as masked. It finds the first masked row from the top and from the bottom, then the first
     * masked column from the left and from the right, each normalized by size minus one. For a 5x5
     * mask covering rows 1 to 3 and columns 2 to 4, the result is x=0.5, top=0.25, w=0.5, h=0.5. A
     * mask with no set byte keeps the defaults and returns (0, 0, 1, 1).
     */
    fun getMaskAABB(mask: BitmapData): Rectangle {
        val bb = (mask as ByteBufferBitmapData).getBuffer()
            ?: throw IllegalStateException("Required value was null.")
        // array() needs a heap buffer with a backing array, and each index below is j * width + i.
        val a = bb.array() as ByteArray
        val isMasked = true
        var x = 0f
        var y = 1f
        var xm = 1f
        var ym = 0f
        var found: Boolean
        var i: Int
        var j: Int
        found = false
        j = 0
        // The top edge becomes ym, the smallest normalized row holding a masked pixel.
        while (j < mask.height && !found) {
            i = 0
            while (i < mask.width) {
                if ((a[j * mask.width + i].toInt() != 0) == isMasked) {
                    found = true
                    ym = j.toFloat() / (mask.height - 1)
                    break
                }
                i++
            }
            j++
        }
        found = false
        // The bottom edge becomes y, scanning upward from the last row.
        j = mask.height - 1
        while (j >= 0 && !found) {
            i = 0
            while (i < mask.width) {
                if ((a[j * mask.width + i].toInt() != 0) == isMasked) {
                    found = true
                    y = j.toFloat() / (mask.height - 1)
                    break
                }
                i++
            }
            j--
        }
        found = false
        i = 0
        // Columns are scanned top to bottom, and the first column with a masked pixel sets the
        // left edge x.
        while (i < mask.width && !found) {
            j = 0
            while (j < mask.height) {
                if ((a[j * mask.width + i].toInt() != 0) == isMasked) {
                    found = true
                    x = i.toFloat() / (mask.width - 1)
                    break
                }
                j++
            }
            i++
        }
        found = false
        i = mask.width - 1
        // Scanning from the last column leftward sets xm, the right edge.
        while (i >= 0 && !found) {
            j = 0
            while (j < mask.height) {
                if ((a[j * mask.width + i].toInt() != 0) == isMasked) {
                    found = true
                    xm = i.toFloat() / (mask.width - 1)
                    break
                }
                j++
            }
            i--
        }
        val w = xm - x
        val h = y - ym
        // The rectangle is built from the left edge, the top edge, and the width and height in
        // normalized units.
        return Rectangle(x, ym, w, h)
    }
}
