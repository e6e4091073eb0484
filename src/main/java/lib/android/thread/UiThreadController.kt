package lib.android.thread

import android.os.Looper

/** The [AndroidThreadController] of a screen's UI (main) thread. */
open class UiThreadController(looper: Looper = Looper.getMainLooper()) : AndroidThreadController(looper, "ui")
