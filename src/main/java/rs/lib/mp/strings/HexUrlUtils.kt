/*
 * String helpers: uppercase hexadecimal with optional zero padding, a lowercase hex timestamp,
 * strict boolean parsing, line indenting and removal of a URL query parameter. The helpers share
 * no state. hex delegates to hex2, which builds each digit through getHexChar, and stripNoCache is
 * removeUrlParam with the name fixed to no_cache.
 */
package rs.lib.mp.strings

import rs.lib.mp.Logger
import rs.lib.mp.time.Clock

object HexUrlUtils {
    /**
     * Maps 0..15 to "0".."9" and "A".."F". Any other value is logged as severe and gives null.
     */
    private fun getHexChar(d: Long): String? {
        if (d < 0 || d > 15) {
            Logger.logSevere("getHexChar(), unexpected digit passed in, d=$d")
            return null
        }
        if (d < 10) {
            return d.toString()
        } else if (d == 10.toLong()) {
            return "A"
        } else if (d == 11.toLong()) {
            return "B"
        } else if (d == 12.toLong()) {
            return "C"
        } else if (d == 13.toLong()) {
            return "D"
        } else if (d == 14.toLong()) {
            return "E"
        } else if (d == 15.toLong()) {
            return "F"
        }
        return null
    }

    fun timestampHex(): String {
        // Long.toString(16) gives lowercase digits, unlike the uppercase output of hex.
        return Clock.currentTimeMs().toString(16)
    }

    fun hex(n: Long, digitCount: Int = 0): String {
        // Throws IllegalStateException wherever hex2 returns null, that is, for any negative n.
        return checkNotNull(hex2(n, digitCount))
    }

    // Returns null for -1 and for negative numbers.
    fun hex2(n: Long, digitCount: Int = 0): String? {
        if (n == (-1).toLong()) return null
        if (n < 0) {
            Logger.logSevere("hex(), negative number, n=$n")
            return null
        }

        // Digits are produced least significant first and prepended, so 255 gives "F" and then
        // "FF". Zero skips the loop, so hex(0) is "" while hex(0, 2) is "00".
        var tmp: Long = n
        var result = ""
        while (tmp != 0.toLong()) {
            result = checkNotNull(getHexChar(tmp % 16)) + result
            tmp = tmp / 16
        }
        // Padding only widens and never truncates: hex(255, 4) is "00FF", and hex(4096, 2) stays
        // "1000".
        if (digitCount != 0) {
            if (result.length < digitCount) {
                val c = digitCount - result.length
                var i = 0
                while (i < c) {
                    result = "0" + result
                    i++
                }
            }
        }
        return result
    }

    /**
     * Matching is case-sensitive, so "True" throws IllegalArgumentException, while null maps to
     * false.
     */
    fun parseBoolean(s: String?): Boolean {
        if (s == null) return false
        if ("true" == s) return true
        if ("false" == s) return false
        throw IllegalArgumentException("Not a boolean")
    }

    fun indent(textIn: String): String {
        // The pattern matches a newline, so every line, including the first, gains four leading
        // spaces.
        return "    " + textIn.replace("\\n".toRegex(), "\n    ")
    }

    fun stripNoCache(url: String): String {
        return removeUrlParam(url, "no_cache")
    }

    /**
     * Removes only the first "&name=" together with its value up to the next "&". A parameter
     * placed directly after "?" is not matched. Example: "p?a=1&no_cache=5&b=2" becomes
     * "p?a=1&b=2".
     */
    fun removeUrlParam(inputUrl: String, name: String): String {
        var url = inputUrl
        val paramStr = "&" + name + "="
        val index = url.indexOf(paramStr)
        if (index != -1) {
            val tail = url.substring(index + paramStr.length)
            val nextAmpIndex = tail.indexOf("&")
            if (nextAmpIndex != -1) {
                url = url.substring(0, index) + tail.substring(nextAmpIndex)
            } else {
                url = url.substring(0, index)
            }
        }
        return url
    }
}
