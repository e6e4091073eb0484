/*
 * An ocean landscape that builds a WaterLayer and an OceanLife in doInit. doAttach, doAfterAttach
 * and preload all read the lateinit waterLayer, so doInit must come first. The preload loads the
 * ocean sound controller and the water layer inside one timed parent task. The pooled sound, when
 * present, is enabled by play state and its volume follows wind speed.
 */
package app.landscape.ocean

import android.os.Build
import app.landscape.region.context.LandscapeContext
import lib.android.app.media.AndroidSoundManager as RsSoundManager
import app.sound.PooledSound
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.gl.ScaleTransform
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.BuilderTask as SoundLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import lib.android.task.TimedTask
import yo.lib.gl.effects.water.real.OceanSoundController
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.gl.stage.landscape.Landscape

class OceanLandscape() : Landscape() {
    private var sound: PooledSound? = null
    lateinit var waterLayer: WaterLayer
    private var oceanLife: OceanLife? = null

    private fun updateSoundEnabled() {
        sound?.let {
            it.setEnabled(isPlay)
        }
    }

    private fun updateSoundVolume() {
        val windSpeed = Math.abs(context.windSpeed)
        // Maps wind speed from 4..12 to 0.5..1: a speed of 8 gives 0.75, so the volume is 0.15.
        val wind = MathUtil.map(windSpeed, 4f, 12f, .5f, 1f)
        val windSoundVolume = 0.2f
        val volume = wind * windSoundVolume
        sound?.setVolume(volume)
    }

    override fun doAfterAttach() {
        val container = landPart.container
        // Throws if the view has no screen texture; doInit turns on rendering to texture.
        val screenTextureObject = checkNotNull(view.screenTextureObject)
        waterLayer.screenTextureObject = screenTextureObject
        waterLayer.x = 0f
        waterLayer.y = 0f
        waterLayer.setSize(width.toFloat(), height.toFloat())
        // The cast throws if the renderer is not a GlStageRenderer.
        val glRenderer = renderer as GlStageRenderer
        // the heavier water effects are only shown on Android 7.0 and later
        val isNougatOrLater = Build.VERSION.SDK_INT >= 24
        waterLayer.showSSS = isNougatOrLater
        waterLayer.showBeach = isNougatOrLater
        waterLayer.showDeepWater = false
        waterLayer.showLocalFoam = true
        waterLayer.showGlobalFoam = isNougatOrLater
        waterLayer.showFoamShadow = isNougatOrLater
        // Interactive water also needs a renderer GL version of at least 3.
        waterLayer.showInteractiveWater = isNougatOrLater && glRenderer.glVersion >= 3
        // Index 0 places the water behind the other children of the land container.
        container.addChildAt(waterLayer, 0)
    }

    override fun doAttach() {
        // The projector is installed on the view first, then configured with a base of 25, a max
        // of -height and an offset of height.
        view.projector = ScaleTransform()
        projector.setBase(25f)
        projector.setMax(-height.toFloat())
        projector.setOffset(height.toFloat())
    }

    override fun doContributePreloadTask(parent: ParentTask) {
        val preloadTask = ParentTask()
        preloadTask.name = "OceanLandscape.preloadTask"
        val context = context
        val soundTask = SoundLoadTask(getPlatformFactoryAlt(), SoundTaskFactory(context, this))
        // Reports the content load as started only once, when the sound task starts.
        soundTask.onStartSignal.once { contentLoadTaskStart(soundTask) }
        preloadTask.add(soundTask)
        preloadTask.add(WaterLayerLoadTask(waterLayer))
        // The sound and water loads are wrapped together in a TimedTask with 2000.
        parent.add(TimedTask(2000, preloadTask))
    }

    override fun doDispose() {
        waterLayer.dispose()
        sound?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeShinerOcclusion(this)
        setView(landscapeView)
        landscapeView.setLandParallaxRadiusVector(0f, 0f)
        landscapeView.vectorScale = 1f
        landscapeView.isRenderedToTexture = true
        // The landscape is rendered at half resolution into a texture, which the water layer reads
        // as its screen texture.
        landscapeView.renderedTextureScale = 1 / 2f
        waterLayer = WaterLayer(landscapeView)
        // The OceanLife is added to the land part, so its animals live in the land container along
        // with the water.
        val pier = OceanLife(waterLayer)
        oceanLife = pier
        landPart.add(pier)
    }

    override fun doLandscapeContextChange() {
        updateSoundEnabled()
        updateSoundVolume()
    }

    override fun doPlayChange(play: Boolean) {
        updateSoundEnabled()
    }

    class SoundTaskFactory (private val context: LandscapeContext,
                            private val landscape: OceanLandscape
    ): TaskBuilder {

        override fun build(): Task2 {
            val manager = context.soundManager as RsSoundManager
            val task = OceanSoundController.LoadTask(context, manager)
            task.setOnFinishCallbackFun {
                // The controller is handed to the water layer only on success; on failure, the
                // water layer keeps whatever controller it already had.
                if(task.isSuccess) {
                    landscape.waterLayer.soundController = task.getSoundController()
                }
            }
            return task
        }

    }


}
