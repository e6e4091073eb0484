package yo.lib.gl.town.man

import app.core.textures.CoreView
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.SpriteTree
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.strings.RandomUtil

/**
 * Emits heart sprites above the man that rise, grow and then fade out. start waits for an armature
 * if none exists yet; after that, tick moves the hearts, removes each one whose fade ends, and
 * spawns a new heart every 1500 time units.
 */
class ManHeartsController(private val man: Man) {
    private var baseY = 0f
    private var isRunning = false
    private val hearts = ArrayList<DisplayObject>()
    /**
     * -1 means no spawn is pending; any other value counts down in tick's time units.
     */
    private var spawnTimer = -1f
    private var ySpeed = 1f
    private var scaleSpeed = 1f
    private val onArmatureChange: LibEventListener<*>

    init {
        // For example, with a landscapeVectorScale of 1, hearts rise 0.015 units per time unit.
        ySpeed = man.landscapeVectorScale * 0.01f * 1.5f
        scaleSpeed = 0.00005f
        onArmatureChange = object : LibEventListener<Any> {
            override fun onEvent(o: Any?) {
                onArmatureReady()
            }
        }
    }

    private fun onArmatureReady() {
        // With a scale of 1, hearts start near y = -34, begin fading above y = -70 and are gone
        // above y = -90.
        baseY = -30 * man.landscapeVectorScale
        isRunning = true
        scheduleNextSpawn()
        spawn()
    }

    private fun scheduleNextSpawn() {
        spawnTimer = 1500f
    }

    private fun spawn() {
        val landScaleVector = man.landscapeVectorScale
        val d: SpriteTree =
            CoreView.getInstance().coreTexturesRepo.getSpriteTreeHolder().spriteTree
                ?: throw IllegalStateException("Required value was null.")
        val heart = d.buildDobForKey("Heart") as TextureSprite
        // Only the horizontal pivot is centred, so each heart spreads sideways around x = 0 within
        // ±4 scaled units.
        heart.pivotX = heart.width / 2
        val scale = 0.8f * landScaleVector
        heart.scaleX = scale
        heart.scaleY = scale
        man.container.addChild(heart)
        hearts.add(heart)
        heart.alpha = RandomUtil.randomFloat(0.5f, 1f)
        heart.x = RandomUtil.randomFloat(-4f, 4f) * landScaleVector
        heart.y = baseY - 4 * landScaleVector
    }

    fun start() {
        val body = man.body
        // If no armature exists yet, the listener runs onArmatureReady on the next armature
        // change.
        if (body.currentArmature != null) {
            onArmatureReady()
        } else {
            body.onArmatureChange.add(onArmatureChange)
        }
    }

    fun tick(time: Long) {
        if (!isRunning) return
        val landScaleVector = man.landscapeVectorScale
        var len = hearts.size
        var i = 0
        while (i < len) {
            val heart = hearts.get(i)
            heart.y -= ySpeed * time
            val scale = heart.scaleX + scaleSpeed * time
            heart.scaleX = scale
            heart.scaleY = scale
            // Alpha stays 1 until a heart passes t, then falls linearly over 20 scaled units: with
            // scale 1 and t = -70, a heart at y = -80 gets alpha 0.5.
            val turningPointH = 40 * landScaleVector
            var a = 1f
            val t = baseY - turningPointH
            if (heart.y < t) {
                a = (20 * landScaleVector - (t - heart.y)) / (20 * landScaleVector)
            }
            if (a < 0) {
                // Stepping i and len back keeps the loop on the element that moves into the
                // removed slot.
                hearts.removeAt(i)
                i--
                len--
                man.container.removeChild(heart)
                a = 0f
            }
            heart.alpha = a
            i++
        }
        if (spawnTimer != -1f) {
            spawnTimer -= time.toFloat()
            // Any overshoot past zero is dropped, because the timer restarts at the full 1500.
            if (spawnTimer < 0) {
                spawn()
                spawnTimer = -1f
                scheduleNextSpawn()
            }
        }
    }

    fun dispose() {}
}
