package lib.android.util

/** Cleans values before they go to analytics. */
object AnalyticsFixer {
    /** Drops control characters and trims; null or blank gives null. */
    fun sanitize(value: String?): String? {
        if (value == null) return null
        val s = value.filter { !it.isISOControl() }.trim()
        return s.ifEmpty { null }
    }
}
