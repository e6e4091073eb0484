package yo.lib.mp.model.location

import java.util.Locale

/**
 * Text form of earth coordinates for json and server urls: latitude and longitude with 4 decimals
 * (about 11 m), altitude and accuracy with 1, always with '.' as the separator.
 */
class CoordinateFormat {
    companion object {
        @JvmStatic
        fun formatLatitude(value: Double): String = format(value, 4)

        @JvmStatic
        fun formatLongitude(value: Double): String = format(value, 4)

        @JvmStatic
        fun formatAltitude(value: Double): String = format(value, 1)

        @JvmStatic
        fun formatAccuracy(value: Float): String = format(value.toDouble(), 1)

        @JvmStatic
        fun formatDouble(value: Double): String = format(value, 4)

        @JvmStatic
        fun format(value: Double): String = format(value, 4)

        /**
         * Null for NaN.
         */
        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Double): String? = if (value.isNaN()) null else format(value, 4)

        private fun format(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)
    }
}
