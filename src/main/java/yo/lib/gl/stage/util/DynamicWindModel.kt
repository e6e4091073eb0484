/*
 * Turns the landscape's weather into a randomly varying wind speed that other code can read and
 * follow. A DynamicWindSpeedGenerator ticking at 5 fps produces the values, and each of its
 * changes is re-sent on onChange with a null payload. Once setContext attaches a LandscapeContext,
 * update() runs at once and again whenever the context reports an all or weather change. update()
 * sets the generator's base value, deviation radius and interpolation range from the wind speed
 * and gusts. dispose() drops both subscriptions and the context.
 */
package yo.lib.gl.stage.util

import app.landscape.region.context.LandscapeContext
import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import kotlin.math.abs

/**
 * Encapsulates logic of generating a random interpolated wind speed based on min and max momentary speeds
 */
class DynamicWindModel {
    @JvmField
    val onChange = EventFlow<LibEvent?>()
    private val generator = DynamicWindSpeedGenerator()
    private var landscapeContext: LandscapeContext? = null

    init {
        generator.setFps(5f)
        generator.onChange.add(::onWindGeneratorChange)
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        // The listener is typed nullable but is only meaningful for a DeltaEvent, so a null or
        // other event fails this cast.
        event as DeltaEvent
        if (landscapeContext == null) return
        val delta = event.delta as LandscapeDelta
        if (delta.allChanged || delta.weatherChanged) {
            update()
        }
    }

    private fun onWindGeneratorChange(event: Any?) {
        onChange.dispatch(null)
    }

    private fun update() {
        val cx = landscapeContext ?: return
        // A NaN wind speed, and below a NaN gust value, count as calm (0) so NaN never reaches the
        // generator.
        val windSpeed = cx.windSpeed.takeIf { !it.isNaN() } ?: 0f
        val maxMomentaryWindSpeed =
            cx.momentModel.weather.wind.gusts.value.takeIf { !it.isNaN() } ?: 0f
        val alpha = 0.2f
        // By default the deviation is 20% of the speed; for speed 10 with gusts 8 it stays 2.
        var maxVariantDeviation = abs(alpha * windSpeed)
        // Gusts above the mean widen the deviation to their excess: speed 10 with gusts 15 gives
        // 5.
        if (abs(maxMomentaryWindSpeed) > abs(windSpeed)) {
            // take the excess of the max momentary speed over the current speed as deviation
            maxVariantDeviation = abs(maxMomentaryWindSpeed) - abs(windSpeed)
        }

        val baseValue = 1f
        // With the unit base value this is just |windSpeed|, so the functor spans 0 to
        // |windSpeed|, e.g. 0..10.
        val maxValue = abs(windSpeed / baseValue)

        val functor = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(
            0 * maxValue,
            maxValue
        )

        generator.setRadius(maxVariantDeviation)
        generator.interpolationFunctor = functor
        generator.baseValue =  windSpeed
    }

    fun dispose() {
        generator.onChange.remove(::onWindGeneratorChange)
        generator.dispose()
        landscapeContext?.changeEvents?.remove(::onLandscapeContextChange)
        landscapeContext = null
    }

    fun getPlay() = generator.isPlay()

    fun setPlay(value: Boolean) {
        generator.setPlay(value)
    }

    fun getSpeed() = generator.value

    fun setContext(landscapeContext: LandscapeContext?) {
        // A non-null context cannot replace another one directly; the caller must pass null first,
        // otherwise the call only logs and returns.
        if (this.landscapeContext != null && landscapeContext != null) {
            Logger.log("DynamicWindModel, context is already set")
            return
        }
        // Setting the same context again, or null when none is set, changes nothing.
        if (this.landscapeContext == landscapeContext) return
        this.landscapeContext?.changeEvents?.remove(::onLandscapeContextChange)
        this.landscapeContext = landscapeContext
        landscapeContext?.changeEvents?.add(::onLandscapeContextChange)
        if (landscapeContext == null) return
        update()
    }
}
