package yo.lib.mp.model.location

import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.pattern.Sealable

/**
 * Location infos, server infos and stations live on the main thread, like LocationInfoCollection;
 * their accessors check it.
 */
internal fun Sealable.assertThread() {
    getPlatformFactoryAlt().assertThread()
}
