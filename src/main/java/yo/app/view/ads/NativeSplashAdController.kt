package yo.app.view.ads

import android.app.AlertDialog
import android.view.View

import yo.activity.AppActivity
import yo.activity.MainFragment

/**
 * Base class for a native splash ad that is shown in a dialog.
 */
abstract class NativeSplashAdController(
    fragment: MainFragment,
    val dialogLayoutId: Int, val adPlaceholderId: Int
) {
    /**
     * The dialog reference is only cleared here, not dismissed; subclasses that show it must
     * dismiss it themselves before calling super.dispose().
     */
    protected var dialog: AlertDialog? = null
    protected var fragment: MainFragment = fragment
    protected var isFinishing: Boolean = false

    open fun dispose() {
        this.isFinishing = true
        this.dialog = null
    }

    protected val app: AppActivity
        get() = fragment.app

    /**
     * Runs the callback, if one is given.
     */
    @JvmOverloads
    fun openDialog(callback: Runnable? = null) {
        // Nothing is built or shown here; the callback runs synchronously on the caller's thread,
        // and a null callback makes this a no-op.
        callback?.run()
    }

    protected abstract fun doBuildDialog(callback: View): AlertDialog.Builder;
}
