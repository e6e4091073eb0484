package rs.lib.mp.time

/**
 * Number padding for dates, times and numbered names.
 */
object TimeFormat {
    /**
     * At least two digits: 7 -> "07".
     */
    @JvmStatic
    fun formatTwoDigits(n: Int): String = if (n in 0..9) "0$n" else n.toString()

    @JvmStatic
    fun formatNumber(n: Int): String = formatTwoDigits(n)

    @JvmStatic
    fun padNumber(n: Int): String = formatTwoDigits(n)
}
