package yo.lib.gl.stage.landscape.photo

import app.download.FileDownloadClientTask
import app.landscape.LandscapeView
import app.landscape.region.LandscapeUrls
import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo
import java.io.File

/**
 * View of a photo landscape: its preload ([PhotoLoadTask]) downloads the files of a remote
 * landscape into its local folder and loads the photo with its depth and parallax maps; the
 * [PhotoSprite] made of them is the bottom layer of the land.
 */
class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    private var loadTask: PhotoLoadTask? = null

    var photoSprite: PhotoSprite? = null
        private set

    /**
     * Download task of one file of this view's (remote) landscape.
     */
    fun createFileDownloadTask(fileName: String): FileDownloadClientTask {
        return createFileDownloadTask(info.landscapeInfo.id, fileName)
    }

    override fun doCreatePreloadTask(): Task2 {
        val task = PhotoLoadTask(this)
        loadTask = task
        return task
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        val task = loadTask ?: return
        if (!task.isSuccess) return
        val texture = task.texture ?: return
        var sprite = photoSprite
        if (sprite == null) {
            sprite = PhotoSprite(renderer, context, info.manifest.depthInfo, texture, task.depthTexture, task.parallaxTexture)
            sprite.name = "photo"
            // The photo may be decoded at a reduced sample size; scaling brings it back to the
            // manifest size.
            sprite.scaleX = task.scale
            sprite.scaleY = task.scale
            photoSprite = sprite
        }
        landPart.container.addChildAt(sprite, 0)
        updateLight()
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
    }

    /**
     * The photo takes the light of the moment from the land it lies in ([PhotoSprite] copies its
     * parent's colour transform); its air is drawn by the sprite from the depth map. A night view's
     * photo is already dark and is left as it is.
     */
    private fun updateLight() {
        if (photoSprite == null || info.isNight) return
        setDistanceColorTransform(landPart.container, 0f)
    }

    override fun doDetach() {
        val sprite = photoSprite
        sprite?.parent?.removeChild(sprite)
        super.doDetach()
    }

    override fun doDispose() {
        photoSprite?.let {
            if (!it.isDisposed) it.dispose()
        }
        photoSprite = null
        super.doDispose()
    }

    companion object {
        /**
         * Server address of a file of a remote landscape, e.g. "http://scenery.example/l/abc/photo.jpg"
         * for the landscape id ".../abc".
         */
        @JvmStatic
        fun createFileDownloadUri(landscapeId: String, fileName: String): String {
            return LandscapeUrls.getFileUrl(PhotoLandscape.parseShortId(landscapeId), fileName)
        }

        /**
         * Local folder the files of a remote landscape are downloaded to.
         */
        @JvmStatic
        fun getLandscapeDirForRemoteLandscape(landscapeId: String): String {
            return LandscapeUrls.getLocalPath(PhotoLandscape.parseShortId(landscapeId))
        }

        @JvmStatic
        fun createFileDownloadTask(landscapeId: String, fileName: String): FileDownloadClientTask {
            val task = FileDownloadClientTask(
                createFileDownloadUri(landscapeId, fileName),
                File(getLandscapeDirForRemoteLandscape(landscapeId))
            )
            task.name = "PhotoLandscapeView file download, $fileName"
            return task
        }
    }
}
