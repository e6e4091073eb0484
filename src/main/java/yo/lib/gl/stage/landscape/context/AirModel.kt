/*
 * Holds a mist density and two colors derived from the weather's visibility, the sky's light
 * intensity, the sun's elevation and the overcast factor. onMomentModelChange recomputes the mist
 * factor first, then the mist color, then the air color. That order matters because the air color
 * reads mistK and mistColor through findDistanceMistCover. Each update sets lightChanged and
 * airChanged on the context state only when its value actually differs. The distance queries turn
 * a distance into an alpha of 1 - exp(-k * distance), either as an AlphaColor or packed into the
 * top byte of an ARGB int.
 */
package yo.lib.gl.stage.landscape.context

import app.landscape.region.context.LandscapeContext
import landscape.sky.classic.FogColorRamp
import landscape.sky.classic.HorizonColorRamp
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.Color

/**
 * Tracks global air color components by watching visibility and sky conditions.
 */
class AirModel(private val landscapeContext: LandscapeContext) {
    /**
     * Attenuation per unit of distance. It is written only through updateMistK, and is 0 when the
     * visibility is NaN.
     */
    var mistK: Float = 0f
        private set
    @JvmField
    var mistColor: Int = 0xFFFFFF
    @JvmField
    var color: Int = 0xFFFFFF

    fun dispose() = Unit

    private fun updateMistK() {
        val before = mistK
        // The old value is kept so that listeners are flagged only on a real change.
        mistK = computeMistK(visibilityM)
        if (before == mistK) return
        val delta = landscapeContext.getState()
        delta.lightChanged = true
        delta.airChanged = true
    }

    private fun computeMistColor(): Int {
        val skyColor = Color.computeSkyColor(10332850, landscapeContext.sky.getLightIntensity())
        val moment = landscapeContext.momentModel.astro.getSunMoonState().sun
        return Color.mix(FogColorRamp.INSTANCE.get(moment.elevation.toFloat()), skyColor, landscapeContext.momentModel.weather.sky.getOvercastFactor())
    }

    private fun computeAirColor(): Int {
        val skyColor = Color.computeSkyColor(10332850, landscapeContext.sky.getLightIntensity())
        // The horizon ramp color gets its alpha from the mist cover at distance 7000, so thicker
        // mist makes the horizon tint more opaque.
        val background = Color.setAlpha(HorizonColorRamp.INSTANCE.get(landscapeContext.momentModel.astro.getSunMoonState().sun.elevation.toFloat()), findDistanceMistCover(7000f))
        return Color.mix(background, skyColor, landscapeContext.momentModel.weather.sky.getOvercastFactor())
    }

    val visibilityM: Float
        get() = landscapeContext.momentModel.weather.visibility.getMeters()

    fun onMomentModelChange() {
        updateMistK()
        updateMistColor()
        updateAirColor()
    }

    /**
     * Sets airChanged even if neither color changes. mistK is not recomputed here.
     */
    fun onThunderChange() {
        val delta = landscapeContext.getState()
        delta.airChanged = true
        updateMistColor()
        updateAirColor()
    }

    private fun updateAirColor() {
        val before = color
        color = computeAirColor()
        if (before == color) return
        val delta = landscapeContext.getState()
        delta.lightChanged = true
        delta.airChanged = true
    }

    /**
     * Returns the air alpha for the given distance.
     */
    fun distanceAirAlpha(distance: Float): Float {
        // The max keeps the air from ever being clearer than clean air. With mistK 0 and distance
        // 7000, k is ln 2 / 7000 and the alpha is 1 - 0.5 = 0.5.
        return (1 - exp((-max(CLEAN_AIR_K, mistK) * distance).toDouble())).toFloat()
    }

    fun distanceAlphaColor(distance: Float): AlphaColor {
        return AlphaColor(color, distanceAirAlpha(distance))
    }

    fun findDistanceAirCover(distance: Float): Int {
        // The alpha is scaled to 0..255, clamped, and shifted into the top byte before color is
        // added. For example, 0.5 gives 127, which becomes 0x7F000000 + color.
        return ((255 * (1 - exp((-max(CLEAN_AIR_K, mistK) * distance).toDouble()))).toInt().coerceIn(0, 255) shl 24) + color
    }

    fun updateMistColor() {
        val before = mistColor
        mistColor = computeMistColor()
        if (before == mistColor) return
        landscapeContext.getState().lightChanged = true
        landscapeContext.getState().airChanged = true
    }

    /**
     * Fill mistAlpha value based on distance
     *
     * @param result mistAlpha value
     */
    @JvmOverloads
    fun distanceMistAlphaColor(distance: Float, result: AlphaColor? = null): AlphaColor {
        // Reuses the caller's object when one is given. Unlike the air alpha, no clean-air floor
        // applies, so a mistK of 0 gives alpha 0.
        val result = result ?: AlphaColor()
        result.alpha = (1 - exp((-mistK * distance).toDouble())).toFloat()
        result.color = mistColor
        return result
    }

    fun distanceMistCover(distance: Float): Int {
        return ((255 * (1 - exp((-mistK * distance).toDouble()))).toInt() shl 24) + mistColor
    }

    fun findDistanceMistCover(distance: Float): Int {
        return ((255 * (1 - exp((-mistK * distance).toDouble()))).toInt().coerceIn(0, 255) shl 24) + mistColor
    }

    companion object {
        /**
         * ln 2 / 7000, so clean air alone reaches half opacity at distance 7000.
         */
        @JvmField
        var CLEAN_AIR_K = -ln(0.5).toFloat() / 7000f

        fun computeMistK(visibilityM: Float): Float {
            // A NaN visibility means no mist. A zero visibility is treated as 1 to avoid dividing
            // by zero. Otherwise k is inversely proportional to visibility, so doubling it halves
            // k.
            if (visibilityM.isNaN()) return 0f
            return AirModelKt.A / (if (visibilityM == 0f) 1f else visibilityM)
        }
    }
}
