/*
 * Text helpers for URL decoding, capitalising, compact counts, byte sizes, CJK and kana checks,
 * hex encoding and two-digit padding. Counts go through CompactNumberUnit, which picks the largest
 * unit whose divisor does not exceed the value and formats it with a floor-rounded pattern. The
 * @JvmStatic functions near the end delegate to the plain helpers.
 */
package app.text

import java.io.UnsupportedEncodingException
import java.lang.Character.UnicodeBlock
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.Locale
import rs.lib.mp.formatDouble

object MemoryFormatter {
    fun decodeUrl(url: String): String {
        return try {
            URLDecoder.decode(url, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            // If the charset is not supported, the input is returned undecoded.
            url
        }
    }

    fun capitalize(s: String?): String? {
        if (s == null) return s
        return s.substring(0, 1).uppercase(Locale.US) + s.substring(1)
    }

    fun formatCount(value: Long): String {
        val unit = CompactNumberUnit.fromValue(value)
        return unit.format(value)
    }

    fun formatBytes(bytes: Long): String {
        var size = bytes
        // Each step divides by 1024 and prints two decimals: 1536 gives 1.50KB, while 3 * 1024 *
        // 1024 first becomes 3072 and then prints as 3.00MB.
        if (size < 1024) return "${size}B"
        if (size < 1024 * 1024) return "${formatDouble(size.toDouble() / 1024, "%.2f")}KB"
        size /= 1024
        if (size < 1024 * 1024) return formatDouble(size.toDouble() / 1024, "%.2f") + "MB"
        size /= 1024
        return formatDouble(size.toDouble() / 1024, "%.2f") + "GB"
    }

    enum class CompactNumberUnit(val divisor: Long, private val formatter: DecimalFormat?) {
        MLRDS(1_000_000_000, null),
        MILLIONS(1_000_000, DecimalFormat("#.##M")),
        THOUSANDS(1_000, DecimalFormat("#.#k")),
        /**
         * SMALL has divisor 0, and entries are declared largest first, so fromValue checks MLRDS,
         * then MILLIONS, then THOUSANDS, and falls back to SMALL.
         */
        SMALL(0, null);
        companion object {
            // The first unit whose divisor does not exceed the value
            fun fromValue(value: Long): CompactNumberUnit {
                for (e in CompactNumberUnit.values()) {
                    // For example, 1234 skips MLRDS and MILLIONS and stops at THOUSANDS, while 999
                    // and any negative value end at SMALL.
                    if (e.divisor <= value) return e
                }
                return SMALL
            }
        }

        init {
            // FLOOR keeps rounding from pushing a value up, so 1999999 becomes 1.99M rather than
            // 2M.
            formatter?.roundingMode = RoundingMode.FLOOR
        }

        fun format(value: Long): String {
            return if (this == SMALL) {
                String.format("%d", value)
            } else if (this == MLRDS) {
                // Values of a billion or more are not scaled; they print as one fixed symbol.
                String.format("\u221e")
            } else {
                // For 1234, the value divided by 1000 is 1.234, which the #.# pattern prints as
                // 1.2k.
                formatter!!.format(value.toDouble() / divisor)
            }
        }

    }

    fun containsCjk(s: String): Boolean {
        for (c in s.toCharArray()) if (isCjkOrHangul(c)) return true
        return false
    }

    fun toHexString(source: String): String {
        val builder = StringBuilder()
        val bytes = source.toByteArray(Charsets.UTF_8)
        // Each UTF-8 byte is printed in hex without padding, so "A" gives 41.
        for (b in bytes) builder.append(String.format("%x", b))
        return builder.toString()
    }

    fun isCjkOrHangul(c: Char): Boolean {
        val b = UnicodeBlock.of(c)
        return (b === UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || b === UnicodeBlock.HANGUL_SYLLABLES)
    }

    fun isJapaneseKana(c: Char): Boolean {
        val b = UnicodeBlock.of(c)
        return (b === UnicodeBlock.HIRAGANA || b === UnicodeBlock.KATAKANA || b === UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS)
    }


    fun containsAny(array: Array<String>, s: String): Boolean {
        for (item in array) if (stringMatches(s, item)) return true
        return false
    }

    fun padTwoDigits(i: Int): String {
        val s = i.toString()
        // 5 becomes 05; values that already have two or more characters, including -5, are
        // unchanged.
        return if (s.length == 1) '0'.toString() + s else s
    }

    @JvmStatic
    fun boolToString(value: Boolean): String {
        return if (value) "true" else "false"
    }

    // Names the callers use for the functions above.

    /** Two-digit index for asset names: 1 -> "01". */
    @JvmStatic
    fun format(index: Int): String = padTwoDigits(index)

    /** Compact count: 1234 -> "1.2k". */
    @JvmStatic
    fun format(count: Long): String = formatCount(count)

    @JvmStatic
    fun formatIndex(index: Int): String = padTwoDigits(index)

    @JvmStatic
    fun formatIconId(iconId: Int): String = padTwoDigits(iconId)

    @JvmStatic
    fun formatBoolean(value: Boolean): String = boolToString(value)

    @JvmStatic
    fun formatSize(bytes: Long): String = formatBytes(bytes)

    /**
     * Matching is plain string equality, so containsAny tests for an exact member.
     */
    private fun stringMatches(s: String, item: String): Boolean = s == item
}
