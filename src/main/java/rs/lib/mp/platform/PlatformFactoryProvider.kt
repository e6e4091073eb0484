package rs.lib.mp.platform

/**
 * Where the library finds its [PlatformFactory]: the default one, or one set by the host.
 */
class PlatformFactoryProvider private constructor() {
    companion object {
        @JvmStatic
        fun getDefault(): PlatformFactory = PlatformFactory.getInstance()

        @JvmStatic
        var current: PlatformFactory? = null
            get() = field ?: getDefault()
    }
}
