package rs.lib.mp.text

import rs.lib.mp.strings.HexUrlUtils

/**
 * Text helpers for logs.
 */
object TextUtil {
    /** Four spaces before every line of [text]. */
    @JvmStatic
    fun indent(text: String): String = HexUrlUtils.indent(text)

    /** A secret such as a token shortened for a log: its first 6 characters and its length. */
    @JvmStatic
    fun formatForLog(secret: String?): String {
        if (secret == null) return "null"
        if (secret.length <= 6) return "*".repeat(secret.length)
        return secret.substring(0, 6) + "...(" + secret.length + ")"
    }
}
