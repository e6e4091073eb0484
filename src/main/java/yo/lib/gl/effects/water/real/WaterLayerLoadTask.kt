/*
 * Loads the water layer's downloadable assets as a parent task. doInit adds a builder task whose
 * build first marks the cached sprite files as used. build then returns a child ParentTask holding
 * the normal and anim sprite-tree loads and three image downloads into the same directory. When
 * the normal load succeeds, the ripple texture is loaded early; when the whole task succeeds, wave
 * animation data is read from the anim directory. afterPreload runs at the end whether or not
 * loading succeeded.
 */
package yo.lib.gl.effects.water.real

import app.download.FileDownloadClientTask
import app.download.SpriteTreeLoadTask
import rs.lib.mp.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.task.BuilderTask as BuildTask
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository
import yo.host.prefs.ServerUrlPrefs
import java.io.File

class WaterLayerLoadTask(val waterLayer: WaterLayer) : ParentTask() {

    private lateinit var normalTask: SpriteTreeLoadTask
    private lateinit var animTask: SpriteTreeLoadTask
    // The app's server URL setting, when set, stands for the appdata server.
    private val serverDirUrl = (ServerUrlPrefs.getServerUrl() ?: "http://appdata.example") + "/water"
    private val dirPath = "appdata/water"

    /**
     * Flushes the platform factory, then marks both sprite files as used with the texture
     * expiration age.
     */
    private fun markFileUsage() {
        getPlatformFactoryAlt().flush()
        val expirationAgeMs = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS
        val m = YoRepository
        m.appDataRepository.markFileUsage("water/anim_0", expirationAgeMs)
        m.appDataRepository.markFileUsage("water/normal_0", expirationAgeMs)
    }

    override fun doStart () {
        super.doStart()
        // Tells the landscape that this content load has started, on the water layer's thread.
        waterLayer.threadController.execute {
            waterLayer.landscapeView.landscape.contentLoadTaskStart(this)
        }
    }

    override fun doInit () {
        add(BuildTask(getPlatformFactoryAlt(), object : TaskBuilder {
            // normalTask and animTask are lateinit and assigned only here, so the finish callback
            // and doFinish depend on this build having run.
            override fun build(): Task {
                markFileUsage()
                val mainThreadTask = ParentTask()
                mainThreadTask. name = "WaterLayerLoadTask.c"
                normalTask = SpriteTreeLoadTask("normal", 0, serverDirUrl, dirPath)
                normalTask. onFinishCallbackFun = ::onNormalTaskFinish
                mainThreadTask. add(normalTask)
                animTask = SpriteTreeLoadTask("anim", 0, serverDirUrl, dirPath)
                mainThreadTask. add(animTask)
                val dir = File(AppContext. context. filesDir, dirPath)
                mainThreadTask. add(FileDownloadClientTask("${serverDirUrl}/foam_0.jpg", dir))
                mainThreadTask. add(FileDownloadClientTask("${serverDirUrl}/noise_0.jpg", dir))
                mainThreadTask. add(FileDownloadClientTask("${serverDirUrl}/ice_0.jpg", dir))
                return mainThreadTask
            }
        }))
    }

    private fun onNormalTaskFinish(e: Event) {
        // The ripple texture starts loading as soon as the normals arrive, without waiting for the
        // other downloads. On failure this is skipped quietly. The normals arrive on the main
        // thread and the water layer is not on a stage yet, so the texture is made on the
        // renderer's thread.
        if (normalTask.isSuccess) {
            waterLayer.landscapeView.renderer.threadController.execute {
                waterLayer.loadTexture(WaterLayer.TextureType.RIPPLE, normalTask.targetDir.absolutePath + '/' + waterLayer.manifest.normals)
            }
        }
    }

    override fun doFinish(e:TaskEvent) {
        if (isSuccess) {
            // animTask has been assigned in build by the time the task succeeds.
            val data = animTask.targetDir.absolutePath
            waterLayer.loadGeoWavesAnimationData(data)
        }
        // Runs on failure as well, so the layer finishes preloading even without animation data.
        waterLayer.afterPreload()
        super.doFinish(e)
    }

}
