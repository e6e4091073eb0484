package rs.lib.mp.solar

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import rs.lib.mp.time.Clock

/**
 * Low-precision positions of the Sun and the Moon (errors of a fraction of a degree), after the
 * usual formulas of the Astronomical Almanac. Times are in days from the J2000 epoch.
 */
object SolarMath {
    private const val DAY_MS = 86400000.0
    private const val J1970 = 2440588.0
    private const val J2000 = 2451545.0
    private const val J0 = 0.0009
    private val OBLIQUITY = degToRad(23.4397)

    /** Sun distance in km, used for the moon phase. */
    const val SUN_DISTANCE = 149598000.0

    @JvmStatic
    fun degToRad(deg: Double): Double = deg * PI / 180

    @JvmStatic
    fun radToDeg(rad: Double): Double = rad * 180 / PI

    fun toDays(timeMs: Long): Double = timeMs / DAY_MS - 0.5 + J1970 - J2000

    fun fromJulian(j: Double): Long = Math.round((j + 0.5 - J1970) * DAY_MS)

    private fun rightAscension(l: Double, b: Double): Double =
        atan2(sin(l) * cos(OBLIQUITY) - tan(b) * sin(OBLIQUITY), cos(l))

    fun declination(l: Double, b: Double): Double =
        asin(sin(b) * cos(OBLIQUITY) + cos(b) * sin(OBLIQUITY) * sin(l))

    private fun siderealTime(d: Double, lw: Double): Double = degToRad(280.16 + 360.9856235 * d) - lw

    fun solarMeanAnomaly(d: Double): Double = degToRad(357.5291 + 0.98560028 * d)

    fun eclipticLongitude(m: Double): Double {
        val c = degToRad(1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m))
        val perihelion = degToRad(102.9372)
        return m + c + perihelion + PI
    }

    /** Right ascension, declination (radians) and distance (km) of the Sun. */
    fun sunCoords(d: Double): DoubleArray {
        val l = eclipticLongitude(solarMeanAnomaly(d))
        return doubleArrayOf(rightAscension(l, 0.0), declination(l, 0.0), SUN_DISTANCE)
    }

    /** Right ascension, declination (radians) and distance (km) of the Moon. */
    fun moonCoords(d: Double): DoubleArray {
        val el = degToRad(218.316 + 13.176396 * d)
        val m = degToRad(134.963 + 13.064993 * d)
        val f = degToRad(93.272 + 13.229350 * d)
        val l = el + degToRad(6.289) * sin(m)
        val b = degToRad(5.128) * sin(f)
        val dist = 385001 - 20905 * cos(m)
        return doubleArrayOf(rightAscension(l, b), declination(l, b), dist)
    }

    /**
     * Writes the elevation and azimuth (degrees, azimuth from the north towards the east) of a body
     * at right ascension [ra] and declination [dec] seen from [point] at day [d].
     */
    fun horizontal(d: Double, point: GeoPoint, ra: Double, dec: Double, result: SunPosition): SunPosition {
        val lw = degToRad(-point.longitude.toDouble())
        val phi = degToRad(point.latitude.toDouble())
        val h = siderealTime(d, lw) - ra
        val altitude = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h))
        val azimuthFromSouth = atan2(sin(h), cos(h) * sin(phi) - tan(dec) * cos(phi))
        result.elevation = radToDeg(altitude)
        var az = radToDeg(azimuthFromSouth) + 180
        if (az >= 360) az -= 360
        result.azimuth = az
        return result
    }

    fun sunPosition(timeMs: Long, point: GeoPoint, result: SunPosition): SunPosition {
        val d = toDays(timeMs)
        val c = sunCoords(d)
        return horizontal(d, point, c[0], c[1], result)
    }

    /** The Moon's elevation with the atmospheric refraction added. */
    fun moonPosition(timeMs: Long, point: GeoPoint, result: SunPosition): SunPosition {
        val d = toDays(timeMs)
        val c = moonCoords(d)
        horizontal(d, point, c[0], c[1], result)
        val h = degToRad(result.elevation)
        if (h >= 0) {
            result.elevation += radToDeg(0.0002967 / tan(h + 0.00312536 / (h + 0.08901179)))
        }
        return result
    }

    /**
     * The moon phase at [timeMs]: 0 new moon, 0.25 first quarter, 0.5 full moon, 0.75 last quarter.
     */
    fun moonPhase(timeMs: Long): Double {
        val d = toDays(timeMs)
        val s = sunCoords(d)
        val m = moonCoords(d)
        val phi = acos(sin(s[1]) * sin(m[1]) + cos(s[1]) * cos(m[1]) * cos(s[0] - m[0]))
        val inc = atan(s[2] * sin(phi) / (m[2] - s[2] * cos(phi)))
        val incl = if (inc < 0) inc + PI else inc
        val angle = atan2(
            cos(s[1]) * sin(s[0] - m[0]),
            sin(s[1]) * cos(m[1]) - cos(s[1]) * sin(m[1]) * cos(s[0] - m[0])
        )
        return 0.5 + 0.5 * incl * (if (angle < 0) -1 else 1) / PI
    }

    /**
     * GMT times of the Sun passing the altitude whose sine is [sinAltitude] on the day around
     * [timeMs] at [point]: rising then setting. Both are null when the Sun stays above or below it.
     */
    fun sunCrossing(timeMs: Long, point: GeoPoint, sinAltitude: Double): LongArray? {
        val lw = degToRad(-point.longitude.toDouble())
        val phi = degToRad(point.latitude.toDouble())
        val d = toDays(timeMs)
        val n = Math.round(d - J0 - lw / (2 * PI)).toDouble()
        val ds = J0 + lw / (2 * PI) + n
        val m = solarMeanAnomaly(ds)
        val l = eclipticLongitude(m)
        val dec = declination(l, 0.0)
        val noon = J2000 + ds + 0.0053 * sin(m) - 0.0069 * sin(2 * l)
        val cosW = (sinAltitude - sin(phi) * sin(dec)) / (cos(phi) * cos(dec))
        if (cosW < -1 || cosW > 1 || cosW.isNaN()) return null
        val w = acos(cosW)
        val a = J0 + (w + lw) / (2 * PI) + n
        val set = J2000 + a + 0.0053 * sin(m) - 0.0069 * sin(2 * l)
        val rise = noon - (set - noon)
        return longArrayOf(fromJulian(rise), fromJulian(set))
    }

    /**
     * GMT times of the Moon passing the altitude whose sine is [sinAltitude] within 24 hours from
     * [startMs]; an entry is 0 where there is no such crossing.
     */
    fun moonCrossing(startMs: Long, point: GeoPoint, sinAltitude: Double): LongArray {
        val hc = radToDeg(asin(sinAltitude))
        val p = SunPosition()
        fun alt(hours: Double): Double =
            moonPosition(startMs + (hours * Clock.HOUR_MS).toLong(), point, p).elevation - hc
        var h0 = alt(0.0)
        var rise = 0.0
        var set = 0.0
        var i = 1
        while (i <= 24) {
            val h1 = alt(i.toDouble())
            val h2 = alt(i + 1.0)
            val a = (h0 + h2) / 2 - h1
            val b = (h2 - h0) / 2
            val xe = -b / (2 * a)
            val ye = (a * xe + b) * xe + h1
            val disc = b * b - 4 * a * h1
            var roots = 0
            var x1 = 0.0
            var x2 = 0.0
            if (disc >= 0) {
                val dx = Math.sqrt(disc) / (Math.abs(a) * 2)
                x1 = xe - dx
                x2 = xe + dx
                if (Math.abs(x1) <= 1) roots++
                if (Math.abs(x2) <= 1) roots++
                if (x1 < -1) x1 = x2
            }
            if (roots == 1) {
                if (h0 < 0) rise = i + x1 else set = i + x1
            } else if (roots == 2) {
                rise = i + if (ye < 0) x2 else x1
                set = i + if (ye < 0) x1 else x2
            }
            if (rise != 0.0 && set != 0.0) break
            h0 = h2
            i += 2
        }
        return longArrayOf(
            if (rise != 0.0) startMs + (rise * Clock.HOUR_MS).toLong() else 0L,
            if (set != 0.0) startMs + (set * Clock.HOUR_MS).toLong() else 0L
        )
    }
}
