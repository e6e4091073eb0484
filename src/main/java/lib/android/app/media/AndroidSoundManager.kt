package lib.android.app.media

import android.content.Context
import rs.lib.mp.sound.SoundManager

/** [SoundManager] of the app: sounds are read from [assetsPath] in the app's assets. */
open class AndroidSoundManager(val context: Context, assetsPath: String) : SoundManager(assetsPath)
