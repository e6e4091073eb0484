package lib.android

/** Device-dependent feature switches. */
object DeviceFlags {
    /** A square share picture in portrait: on phones only. */
    @JvmStatic
    val isSquareAllowed: Boolean
        get() = Platform.isPhone
}
