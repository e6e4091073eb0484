package lib.android.text

/** Null-safe string comparison. */
object StringUtils {
    @JvmStatic
    fun equal(a: String?, b: String?): Boolean = a == b
}
