package yo.lib.gl.effects.smoke

import rs.lib.mp.display.TextureSprite
import rs.lib.mp.strings.RandomUtil

/**
 * One puff of a [Smoke]: it appears at the emitter within spreadRadius, rises and grows, drifts
 * with the wind (windDx), gains alpha at alphaSpeed per second up to topAlpha, holds it for
 * topAlphaPhaseMs and fades out over fadeAlphaPhaseMs; then it is finished and its sprite waits
 * hidden in the pool for reuse.
 */
class Puff(private val sprite: TextureSprite, private val smoke: Smoke) {
    var finished = false
    private var startMs = 0L
    private var lastMs = 0L
    private var startScale = 1f
    private var rotationSpeed = 0f

    fun start(ms: Long) {
        finished = false
        startMs = ms
        lastMs = ms
        startScale = smoke.startScaleRange.randomValue
        rotationSpeed = if (smoke.rotationEnabled) RandomUtil.randomFloat(-ROTATION_SPEED, ROTATION_SPEED) else 0f
        val r = smoke.spreadRadius
        sprite.x = smoke.emitterDx + RandomUtil.randomFloat(-r, r)
        sprite.y = smoke.emitterDy + RandomUtil.randomFloat(-r, r)
        sprite.rotation = 0f
        sprite.scaleX = startScale
        sprite.scaleY = startScale
        sprite.isVisible = true
        updateAlpha(ms)
    }

    fun motionTick(ms: Long) {
        if (finished) return
        val dt = (ms - lastMs) / 1000f
        lastMs = ms
        val age = (ms - startMs) / 1000f
        sprite.y -= RISE_SPEED * dt
        // windDx keeps the sign of the wind, so puffs drift with it, faster in stronger wind.
        sprite.x += smoke.windDx * WIND_DRIFT * dt
        val scale = startScale + smoke.scaleSpeed * age
        sprite.scaleX = scale
        sprite.scaleY = scale
        if (rotationSpeed != 0f) sprite.rotation += rotationSpeed * dt
        updateAlpha(ms)
    }

    /**
     * Smoke settings changed (e.g. topAlpha after a temperature change): the alpha is taken again.
     */
    fun onSmokeChange(ms: Long) {
        if (finished) return
        updateAlpha(ms)
    }

    fun finish() {
        finished = true
        sprite.isVisible = false
    }

    fun dispose() {
        sprite.parent?.removeChild(sprite)
        sprite.dispose()
    }

    private fun updateAlpha(ms: Long) {
        val age = (ms - startMs).toFloat()
        val riseMs = if (smoke.alphaSpeed > 0) (smoke.topAlpha - smoke.startAlpha) / smoke.alphaSpeed * 1000f else 0f
        val holdEndMs = riseMs + smoke.topAlphaPhaseMs
        val alpha = when {
            age < riseMs -> smoke.startAlpha + smoke.alphaSpeed * age / 1000f
            age < holdEndMs -> smoke.topAlpha
            else -> {
                val fade = if (smoke.fadeAlphaPhaseMs > 0) (age - holdEndMs) / smoke.fadeAlphaPhaseMs else 1f
                smoke.topAlpha * (1 - fade)
            }
        }
        if (alpha <= 0f && age >= holdEndMs) {
            finish()
            return
        }
        sprite.alpha = alpha.coerceIn(0f, 1f)
    }

    companion object {
        /**
         * Upward speed, pixels per second in the smoke's own coordinates.
         */
        private const val RISE_SPEED = 12f
        private const val WIND_DRIFT = 4f
        private const val ROTATION_SPEED = 0.5f
    }
}
