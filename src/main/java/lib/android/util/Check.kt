/*
 * Precondition check that throws IllegalStateException, and null-safe equality.
 */
package lib.android.util

/** Preconditions. */
object Check {
    @JvmStatic
    fun require(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b
}
