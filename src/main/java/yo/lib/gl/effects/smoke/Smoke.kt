/*
 * An abstract smoke emitter that spawns sprite puffs on a timer, advances them each tick and
 * recycles finished puffs through a pool. The timer drives motionTick, which advances currentMs by
 * one timer delay and may fade the whole container or step the smoothed wind. It then ticks the
 * puffs and spawns a new one when a random interval has passed. windSpeed feeds a
 * DynamicWindSpeedGenerator whose fluctuating value becomes windDx. Setting the wind or the
 * temperature calls update, which runs the doUpdate hook of the subclass and then notifies each
 * live puff. populate simulates one saturation period in advance, so the smoke appears already
 * developed; smoothStart and smoothStop ramp visibility in and out.
 */
package yo.lib.gl.effects.smoke

import kotlin.math.roundToInt

import java.util.ArrayList

import rs.lib.mp.FloatRange
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.PointF
import rs.lib.mp.display.TextureRegion
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.time.Timer
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import yo.lib.gl.stage.util.DynamicWindSpeedGenerator
import rs.lib.mp.Logger
import kotlin.math.abs

abstract class Smoke(
    private val puffSubTextures: Array<TextureRegion>,
    private val puffContainer: DisplayObjectContainer? = null
): DisplayObjectContainer() {
    /**
     * Live puffs are in myPuffs; finished ones go to myPuffPool, and their sprites stay in the
     * container for reuse.
     */
    private val myPuffs = ArrayList<Puff>()
    private var myPuffPool = ArrayList<Puff>()
    var windSpeed = 0f
    set(value) {
        if (value.isNaN()) {
            Logger.warn("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN")
            return
        }
        if (field == value) {
            return
        }
        field = value
        // When smoothWind is set, currentWindSpeed is left for tickSmoothWind to move toward the
        // new value; otherwise it jumps at once.
        if (currentWindSpeed != value && !smoothWind) {
            currentWindSpeed = value
        }
        updateWindGenerator(currentWindSpeed)
        update()
    }
    @JvmField
    var windDx = 0.0f
    var temperature:Float = 0.0f
    set(value) {
        field = value
        update()
    }
    private var myNextPuffMs: Long = 0
    var generating = true
    @JvmField
    var spawnIntervalRange = FloatRange(100f, 400f)
    @JvmField
    var startAlpha = 0.2f
    @JvmField
    var topAlpha = 1f
    /**
     * Time interval with opacity saturation
     */
    @JvmField
    var topAlphaPhaseMs = 500L
    /**
     * Time interval for fade
     */
    @JvmField
    var fadeAlphaPhaseMs: Long = 1000
    @JvmField
    var alphaSpeed = 0.05f
    @JvmField
    var startScaleRange =FloatRange(0.1f, 0.15f)
    @JvmField
    var scaleSpeed = 0.1f
    @JvmField
    var spreadRadius = 1f
    @JvmField
    var rotationEnabled = true
    /**
     * Scales the generator wind speed, squared with its sign kept, into windDx
     */
    @JvmField
    var windPuffFactor = 0.34F

    @JvmField
    var emitterDx = 0f
    @JvmField
    var emitterDy = 0f
    @JvmField
    protected var currentWindSpeed = 0f

    /**
     * With timeScale 1, the delay is 66 ms, about 15 ticks per second.
     */
    @JvmField
    protected var tickTimer = Timer((Logger.timeScale * 66.666664f).toLong())
    var play: Boolean
        get() = tickTimer.isRunning()
        set(v) {
            // Switching to the state it already has does nothing; starting the timer also spawns a
            // puff at once if generating is set.
            if (tickTimer.isRunning() == v) return
            tickTimer.setRunning(v)
            windGenerator.setPlay(v)
            if (!v) return
            if (generating) spawnPuff(currentMs)
        }

    /**
     * If not set, then visibility alpha is instant
     */
    private var visibilityAlphaStep = Float.NaN
    private var visibilityAlpha = 0.0f
    private var smoothWind = false
    @JvmField
    var tempPoint = PointF()

    private val motionTick = object: LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent?) {
            this@Smoke.motionTick()
        }
    }

    val tickDelay: Float
        get() = tickTimer.getDelay().toFloat()

    val ticksPerSecond: Float
       get() = 1E3f / tickDelay

    private val windGenerator: DynamicWindSpeedGenerator
    private var currentMs: Long = 0

    fun populate() {
        clearPuffs()
        currentWindSpeed = windSpeed
        visibilityAlpha = 1.0f
        visibilityAlphaStep = 0.0f
        // A value of -1 forces a spawn on the first simulated tick.
        myNextPuffMs = -1
        update()
        var satDurationMs = computeSaturationTimeMs()
        var tickDelay = tickTimer.getDelay()
        // With the defaults, the saturation time is 17000 ms; at a 66 ms delay this gives 258
        // ticks, replayed from currentMs - 17000. Counts above 500 are replaced by 200.
        var tickCount = (satDurationMs.toFloat() / tickDelay).roundToInt()
        var ms = currentMs - satDurationMs
        if (tickCount > 500) {
            tickCount = 200
            Logger.warn("Smoke.populate(), too many ticks, n=" + 200)
        }
        var i = 0
        if (tickCount > 0) {
            do {
                i++
                ms += tickDelay
                tickPuffs(ms)
            } while (i < tickCount)
        }
        if (myPuffs.size > 50) {
            Logger.warn("Smoke.populate(), too many puffs, n=" + myPuffs.size)
        }
    }

    /**
     * Puff sprites go into puffContainer when one was given, otherwise into this container.
     */
    fun resolvePuffContainer(): DisplayObjectContainer {
        val result = puffContainer
        if (result != null) return result
        return this
    }


    private fun computeSaturationTimeMs(): Long {
        // Time for alpha to climb from startAlpha to topAlpha at alphaSpeed per second, plus the
        // fade phase: 1000 + 0.8 / 0.05 * 1000 = 17000 ms with the defaults.
        return (fadeAlphaPhaseMs + (topAlpha - startAlpha) / alphaSpeed * 1E3f).toLong()
    }

    private fun disposePuffs() {
        val puffs = myPuffs
        var i = 0
        val n = puffs.size
        while (i < n) {
            puffs[i].dispose()
            i++
        }
        myPuffs.clear()
        for (puff in myPuffPool) {
            puff.dispose()
        }
        myPuffPool.clear()
    }

    private fun motionTick() {
        if (currentMs == -1L) {
            Logger.warn("motionTick(), myCurrentMs instanceof undefined")
        }
        currentMs += tickTimer.getDelay()
        // During a fade, a tick that drives visibility to zero stops playback and skips the puff
        // update.
        if (!visibilityAlphaStep.isNaN() && tickVisibilityAlpha()) {
            return
        }
        if (this.smoothWind) {
            tickSmoothWind()
        }
        tickPuffs(currentMs)
    }

    private fun onGeneratorWindSpeedChange(tr: Any?) {
        reflectGeneratorWindSpeed()
    }

    private fun reflectGeneratorWindSpeed() {
        val windSpeed = windGenerator.value
        // The generator value is squared with its sign kept: -2 with factor 0.34 gives -1.36.
        this.windDx = windSpeed * abs(windSpeed) * windPuffFactor
    }

    private fun requestPuff(): Puff {
        // A recycled puff keeps the sprite it already has in the container, so only its finished
        // flag is reset.
        if (myPuffPool.size != 0) {
            val puff = myPuffPool.removeAt(myPuffPool.size - 1)
            puff.finished = false
            return puff
        } else {
            // A new puff gets a random texture, and its sprite is pivoted at the centre and added
            // to the resolved container once.
            val t = puffSubTextures[RandomUtil.randomInt(0, puffSubTextures.size - 1)]
            val pixiSprite = TextureSprite(t)
            pixiSprite.pivotX = pixiSprite.width / 2
            pixiSprite.pivotY = pixiSprite.height / 2
            val puff = Puff(pixiSprite, this)
            resolvePuffContainer().addChild(pixiSprite)
            return puff
        }
    }

    private fun spawnPuff(currentMs: Long = -1) {
        // -1 means "use the wall clock".
        val ms =  if (currentMs == -1L) System.currentTimeMillis() else currentMs
        val puff = requestPuff()
        myPuffs.add(puff)
        puff.start(ms)
    }

    private fun tickPuffs(currentMs: Long) {
        val puffs = myPuffs
        var n = puffs.size
        var i = 0
        while (i < n) {
            val puff = puffs[i]
            puff.motionTick(currentMs)
            if (puff.finished) {
                // Removing at i and stepping i back makes sure the puff shifted into slot i is
                // still ticked.
                puffs.removeAt(i)
                myPuffPool.add(puff)
                n--
                i--
            }
            i++
        }
        if (!this.generating) return
        // At most one puff spawns per tick; with the default range, the next one is due 100 to 400
        // ms later.
        if (myNextPuffMs == -1L || myNextPuffMs <= currentMs) {
            myNextPuffMs = currentMs + spawnIntervalRange.randomValue.toLong()
            spawnPuff(currentMs)
        }
    }

    private fun tickSmoothWind() {
        val tickNumber = tickTimer.getTickCount()
        val counter = tickNumber % 5
        // Every fifth timer tick is skipped; on the other ticks the wind moves one unit toward the
        // target and is clamped there, e.g. 0, then 1, 2 and 2.5 for a target of 2.5.
        if (counter == 0) return
        var windSpeed = this.currentWindSpeed
        val targetWindSpeed = this.windSpeed
        if (windSpeed < targetWindSpeed) {
            windSpeed += 1.0f
            if (windSpeed > targetWindSpeed) {
                windSpeed = targetWindSpeed
            }
            this.currentWindSpeed = windSpeed
            updateWindGenerator(this.currentWindSpeed)
        } else {
            windSpeed -= 1.0f
            if (windSpeed < targetWindSpeed) {
                windSpeed = targetWindSpeed
            }
            this.currentWindSpeed = windSpeed
            updateWindGenerator(this.currentWindSpeed)
        }
        update()
    }

    /**
     * Returns true if visibility is 0
     */
    private fun tickVisibilityAlpha(): Boolean {
        // A positive step fades in until alpha passes 1, where alpha is clamped and the step set
        // to 0. Reaching 0 or below stops playback and returns before the alpha is applied; at the
        // stop delta of 0.005, a fade from 1 takes 200 ticks.
        visibilityAlpha += visibilityAlphaStep
        if (visibilityAlpha > 1) {
            visibilityAlpha = 1.0f
            visibilityAlphaStep = 0.0f
        } else if (visibilityAlpha <= 0) {
            play = false
            return true
        }
        alpha = visibilityAlpha
        return false
    }

    private fun update() {
        doUpdate()
        if (currentMs == -1L) {
            Logger.warn("updatePuffs(), currentMs instanceof undefined")
        }
        val puffs = myPuffs
        var i = 0
        val n = puffs.size
        while (i < n) {
            puffs[i].onSmokeChange(currentMs)
            i++
        }
    }

    private fun updateWindGenerator(windSpeed: Float) {
        // Fluctuation shrinks as the wind grows: MathUtil.map is given |speed| over 0..5 and the
        // range 2..0. The base radius for speed 3 is (5 + 3) / 2 = 4, so the functor gets 1 and 4.
        val windRadius = MathUtil.map(abs(windSpeed), 0f, 5f, 2f, 0f)
        val windBaseRadius = (5 + windSpeed) / 2
        val baseRadius = abs(windBaseRadius)
        val functor =
            DynamicWindSpeedGenerator.SimpleInterpolationFunctor(
                baseRadius / 4,
                baseRadius
            )
        val windGenerator = windGenerator
        windGenerator.baseValue = windSpeed
        windGenerator.setRadius(windRadius)
        windGenerator.interpolationFunctor = functor
        // windDx is recomputed at once rather than waiting for the generator's change event.
        reflectGeneratorWindSpeed()
    }

    fun clearPuffs() {
        val puffs = myPuffs
        val n = puffs.size
        // Each live puff is finished and moved to the pool; its sprite stays attached.
        if (n > 0) {
            var i = 0
            do {
                val puff = puffs[i]
                puff.finish()
                myPuffPool.add(puff)
            } while (++i < n)
        }
        puffs.clear()
    }

    override fun doBeforeChildrenDispose() {
        // Puffs are disposed first, then the timer is stopped and unhooked, and the generator is
        // unsubscribed before it is disposed.
        disposePuffs()
        tickTimer.stop()
        tickTimer.onTick.remove(motionTick)
        windGenerator.onChange.unsubscribe(::onGeneratorWindSpeedChange)
        windGenerator.dispose()
    }

    /**
     * This runs after the property initializers, so tickTimer already exists. From here on,
     * currentMs starts at wall-clock time and advances by the timer delay per tick, not by the
     * clock.
     */
    init {
        tickTimer.onTick.add(motionTick)
        windGenerator = DynamicWindSpeedGenerator()
        windGenerator.setFps(5f)
        windGenerator.onChange.subscribe(::onGeneratorWindSpeedChange)
        currentMs = System.currentTimeMillis()
        update()
    }

    protected open fun doUpdate() {

    }

    fun getGeneratorWindSpeed(): Float {
        return windGenerator.value
    }

    fun smoothStart() {
        play = true
        // The step is delay / timeScale / saturation time: 66 / 17000 ≈ 0.0039 per tick, so alpha
        // reaches 1 after about 258 ticks.
        val ticksPerSecond = tickTimer.getDelay().toFloat() / Logger.timeScale
        visibilityAlphaStep = 1 / (computeSaturationTimeMs().toFloat() / ticksPerSecond)
    }

    fun smoothStop() {
        // Stopping when not playing does nothing; otherwise tickVisibilityAlpha fades the smoke
        // out and then sets play to false.
        if (!this.play) {
            return
        }
        visibilityAlphaStep = -Smoke.Companion.VISIBILITY_DELTA
    }

    companion object {
        private const val VISIBILITY_DELTA = 0.005f

        private const val SMOOTH_WIND_DELTA = 1.0f
    }
}
