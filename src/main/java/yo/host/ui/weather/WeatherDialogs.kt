/*
 * Builds and immediately shows AlertDialogs for the weather settings screen, routing each button
 * to a lambda supplied by the caller. Labels are localized through ErrorStrings, except the
 * literal "OK", and no function returns its dialog.
 */
package yo.host.ui.weather

import android.app.Activity
import android.app.AlertDialog
import rs.lib.mp.locale.ErrorStrings
import yo.host.rename.UnlockDialog
import java.util.Locale

object WeatherDialogs {
    fun showConfirmDialog(activity: Activity, message: String?, agreeCallback: () -> Unit, disagreeCallback: () -> Unit, cancelCallback: () -> Unit) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton(ErrorStrings.get("Yes")) { dialog, which -> agreeCallback() }
        builder.setNegativeButton(ErrorStrings.get("No")) { dialog, which -> disagreeCallback() }
        // Dismissal by back or outside tap is reported through cancelCallback, separately from the
        // No button.
        builder.setOnCancelListener({ cancelCallback() })
        val dialog = builder.create()
        dialog.show()
    }

    fun showWarningDialog(activity: Activity, message: String?, agreeCallback: () -> Unit) {
        // The localized title is uppercased with the device's default locale.
        val title = ErrorStrings.get("Warning").uppercase(Locale.getDefault())
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { dialog, which -> agreeCallback() }
        builder.setNegativeButton(ErrorStrings.get("Cancel")) { dialog, which -> dialog.cancel() }
        builder.create().show()
    }

    fun showUnlockDialog(activity: Activity) {
        val unlockDialog = UnlockDialog(activity)
        val dialog = unlockDialog.createDialog(ErrorStrings.get("Get Full Version"),
                ErrorStrings.get("All weather stations available in Full Version of YoWindow"),
                ErrorStrings.get("Unlock weather station"))
        // Any action in the unlock dialog dismisses it, and what else the action does is left to
        // UnlockDialog.
        unlockDialog.actionCallback = { dialog.dismiss() }
        dialog.show()
    }
}
