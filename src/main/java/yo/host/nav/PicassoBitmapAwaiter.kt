package yo.host.nav

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.IOException
import rs.lib.mp.Logger

/**
 * Runs a Picasso request to its bitmap on the calling (background) thread; null when the image
 * can't be had, e.g. offline with nothing cached.
 */
object PicassoBitmapAwaiter {
    @JvmStatic
    fun await(creator: RequestCreator): Bitmap? {
        return try {
            creator.get()
        } catch (e: IOException) {
            Logger.logDebug("PicassoBitmapAwaiter", "await: ${e.message}")
            null
        }
    }
}
