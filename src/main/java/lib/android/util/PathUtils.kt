package lib.android.util

import rs.lib.mp.Logger

/**
 * Equality and assertion helpers used across the app (despite the name, mostly string/id
 * comparisons and "check" style assertions that throw IllegalStateException).
 */
object PathUtils {
    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equalsSafe(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equalsName(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun isSame(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun matches(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun isSamePath(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun isSameId(a: String?, b: String?): Boolean = a == b

    /** Locale codes compare case-insensitively and with '-' or '_' as separator. */
    @JvmStatic
    fun isLocale(a: String?, b: String?): Boolean {
        if (a == null || b == null) return a == b
        return a.replace('-', '_').equals(b.replace('-', '_'), ignoreCase = true)
    }

    @JvmStatic
    fun contains(array: Array<out Any?>?, value: Any?): Boolean = array != null && array.contains(value)

    @JvmStatic
    fun contains(s: String?, part: String): Boolean = s != null && s.contains(part)

    @JvmStatic
    fun check(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun checkCondition(condition: Boolean, message: String) = check(condition, message)

    @JvmStatic
    fun assertTrue(condition: Boolean, message: String) = check(condition, message)

    @JvmStatic
    fun assertFalse(condition: Boolean, message: String) = check(!condition, message)

    @JvmStatic
    fun assertNull(value: Any?, message: String) = check(value == null, message)

    @JvmStatic
    fun <T> assertNotNull(value: T?, message: String): T {
        if (value == null) throw IllegalStateException(message)
        return value
    }

    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = assertNotNull(value, message)

    @JvmStatic
    fun <T> requireNotNull(value: T?, message: String): T = assertNotNull(value, message)

    /** Logs the message as an error when the condition holds, without throwing. */
    @JvmStatic
    fun reportIf(condition: Boolean, message: String) {
        if (condition) Logger.logError("PathUtils", message)
    }

    @JvmStatic
    fun reportError(e: Throwable) {
        Logger.logError("PathUtils", Logger.stackTraceOf(e))
    }

    @JvmStatic
    fun logErrorAndShow(e: Throwable) = reportError(e)

    @JvmStatic
    fun formatStack(e: Throwable?): String = if (e == null) "null" else Logger.stackTraceOf(e)

    /** The largest power of two that is not above [value] (1 for values below 2). */
    @JvmStatic
    fun floorPowerOfTwo(value: Int): Int = if (value < 2) 1 else Integer.highestOneBit(value)

    /** BitmapFactory sample size for a down-scale factor: a power of two, at least 1. */
    @JvmStatic
    fun toSampleSize(scale: Int): Int = floorPowerOfTwo(scale)
}
