package lib.android.util

/** Bitmap sample size and precondition helpers. */
object Util {
    /** BitmapFactory sample size for a down-scale factor: the power of two at or below it, at least 1. */
    @JvmStatic
    fun toSampleSize(scale: Int): Int = PathUtils.toSampleSize(scale)

    @JvmStatic
    fun <T> check(value: T?, message: String): T = PathUtils.assertNotNull(value, message)
}
