/*
 * Shows lightning sprites for thunder bolts, loading the lightning texture atlas lazily on the
 * first bolt. While visible, the box listens to four bolt events on the thunder model. A flash
 * start adds a sprite keyed by bolt name and placed horizontally from the bolt's position, and the
 * matching flash end removes it. doLayout scales each sprite to the box height, with random
 * shrinking. No sprite is shown until the atlas task has finished without error.
 */
package yo.lib.gl.stage.sky.lightening

import app.text.MemoryFormatter
import rs.lib.mp.Logger
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.display.TextureAtlasLoadTask
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.landscape.thunder.bolt.ThunderBolt as Bolt
import app.landscape.thunder.bolt.BoltEvent as ThunderboltEvent
import sky.layer.SkyChildLayer
import sky.layer.SkyLayer

class LighteningBox(sky: SkyLayer) : SkyChildLayer(sky) {
    private lateinit var atlas: TextureAtlas
    private var preloadTask: TextureAtlasLoadTask? = null
    /**
     * Maps a bolt name to its sprite; an entry lives from flash start to flash end.
     */
    private val boltToLightening = HashMap<String?, Lightening>()
    private var lightningFrameIndex = 1
    /**
     * Needs the atlas to be loaded (isPreloaded), otherwise reading the lateinit atlas throws.
     */
    fun createLightening(index: Int): Lightening {
        val region = atlas.getTextureRegion("lightening_" + MemoryFormatter.format(index))
        val image = TextureSprite(region)
        return Lightening(image)
    }

    override fun doContentVisible(visible: Boolean) {
        val thunderModel = skyModel.context.thunderModel
        if (visible) {
            thunderModel.onBoltStart.add(onBoltStart)
            thunderModel.onBoltFlashStart.add(onBoltFlashStart)
            thunderModel.onBoltFlashEnd.add(onBoltFlashEnd)
            thunderModel.onBoltFinish.add(onBoltFinish)
            // On becoming visible, sprites left attached from before are detached, but their map
            // entries stay.
            for (id in boltToLightening.keys) {
                val lightening = checkNotNull(boltToLightening[id])
                if (lightening.parent != null) removeChild(lightening)
            }
            return
        }
        thunderModel.onBoltStart.remove(onBoltStart)
        thunderModel.onBoltFlashStart.remove(onBoltFlashStart)
        thunderModel.onBoltFlashEnd.remove(onBoltFlashEnd)
        thunderModel.onBoltFinish.remove(onBoltFinish)
    }

    override fun doLayout() {
        for (id in boltToLightening.keys) {
            val lightening = checkNotNull(boltToLightening[id])
            // Targets 105% of the box height; for example a 400 high box and a 200 high sprite
            // give (400 + 20) / 200 = 2.1.
            var scale = (this.height + this.height * 0.05f) / lightening.body.height
            // In about 40% of layouts the scale drops by a random amount below 0.5, so each
            // relayout can change the size.
            if (Math.random() < 0.4f) {
                scale -= (Math.random() / 2).toFloat()
            }
            lightening.scaleX = scale
            lightening.scaleY = scale
            lightening.y = -lightening.body.height * 0.1f
        }
    }

    private val onBoltStart: LibEventListener<ThunderboltEvent?> = LibEventListener { e ->
        if (preloadTask == null) preload()
    }
    private val onBoltFlashStart: LibEventListener<ThunderboltEvent?> = LibEventListener { e ->
        if (preloadTask == null) return@LibEventListener
        val bolt: Bolt = (e as ThunderboltEvent).getBolt()
        val task = checkNotNull(preloadTask)
        if (task.isRunning) return@LibEventListener
        if (task.error != null) return@LibEventListener
        // The frame index cycles from 1 to 6 and frame index + 1 is used, so the frames shown go 2
        // to 7 and then back to 2.
        val region = atlas.getTextureRegion("lightening_" + MemoryFormatter.format(lightningFrameIndex + 1))
        val image = TextureSprite(region)
        lightningFrameIndex++
        if (lightningFrameIndex == N_SAMPLES) lightningFrameIndex = 1
        val lightening = Lightening(image)
        if (boltToLightening[bolt.toString()] != null) {
            Logger.info("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
        }
        boltToLightening[bolt.getName()] = lightening
        addChild(lightening)
        // Centres the sprite on the bolt; for example position 0, width 1000 and an image 100 wide
        // give x = 500 - 50 = 450.
        lightening.x = this.width * (bolt.position + 1) / 2f - image.width.toFloat() / 2
        // Invalidation leads to doLayout, which sets the new sprite's scale and y.
        invalidate()
    }
    private val onBoltFlashEnd: LibEventListener<ThunderboltEvent?> = LibEventListener { e ->
        if (preloadTask == null) return@LibEventListener
        val bolt: Bolt = (e as ThunderboltEvent).getBolt()
        val lightening = boltToLightening[bolt.getName()] ?: return@LibEventListener
        if (lightening.parent != null) {
            removeChild(lightening)
        } else {
            Logger.info("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getName())
        }
        // The entry is dropped even when the sprite had no parent.
        boltToLightening.remove(bolt.getName())
    }
    private val onBoltFinish: LibEventListener<ThunderboltEvent?> = LibEventListener { e ->
        if (preloadTask == null) return@LibEventListener
    }
    val isPreloaded: Boolean
        get() = this::atlas.isInitialized

    fun preload(): TextureAtlasLoadTask {
        // Repeated calls share one task, whether it is running, finished or failed.
        if (preloadTask != null) return preloadTask!!
        // The sky must already be on a stage, otherwise checkNotNull throws.
        val renderer = checkNotNull(sky.getStage()).renderer as GlStageRenderer
        val task = TextureAtlasLoadTask(renderer, TEXTURE_PATH, 2)
        preloadTask = task
        task.onFinishCallback = onPreloadFinish
        task.start()
        return task
    }

    private val onPreloadFinish = Task2.OnFinishCallback { e: TaskEvent ->
        val task = checkNotNull(preloadTask)
        if (task.error == null) {
            atlas = task.getAtlas()
        } else {
            Logger.logSevere("LighteningBox texture load error...\n" + task.error)
        }
    }

    companion object {
        private const val N_SAMPLES = 7
        private const val TEXTURE_PATH = "landscape/sky/lightening"
    }
}
