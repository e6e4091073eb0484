package lib.android.ui.toast

import android.widget.Toast

/**
 * Maps a message duration to a Toast length: [Toast.LENGTH_LONG] (1) or a time over 2 s gives
 * LENGTH_LONG, anything else LENGTH_SHORT.
 */
object DurationMapper {
    @JvmStatic
    fun toToastDuration(duration: Int): Int =
        if (duration == Toast.LENGTH_LONG || duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT

    @JvmStatic
    fun toToastLength(duration: Int): Int = toToastDuration(duration)
}
