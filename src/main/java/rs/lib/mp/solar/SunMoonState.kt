package rs.lib.mp.solar

/**
 * Where the Sun and the Moon are, and the moon phase (0 new moon, 0.5 full moon).
 */
class SunMoonState {
    @JvmField
    val sun = SunPosition()

    @JvmField
    val moon = SunPosition()

    @JvmField
    var moonPhase = 0.0

    override fun toString(): String = "sun: $sun\nmoon: $moon\nmoonPhase=$moonPhase"
}
