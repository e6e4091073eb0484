/*
 * Three interchangeable functions compare nullable strings by content; two nulls are equal, and a
 * null never equals a non-null.
 */
package lib.android.util

/** Null-safe string comparison. */
object StringUtil {
    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun match(a: String?, b: String?): Boolean = a == b
}
