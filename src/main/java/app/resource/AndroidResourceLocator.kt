package app.resource

import android.content.Context
import rs.lib.mp.device2.PlatformBase

/** Locates a resource (a drawable or raw id) of an Android [context]. */
class AndroidResourceLocator(val context: Context, val resourceId: Int) : PlatformBase() {
    override fun toString(): String = "android resource $resourceId"
}
