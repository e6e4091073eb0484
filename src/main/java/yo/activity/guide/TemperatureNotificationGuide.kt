/*
 * Tells the user that the status-bar temperature has disappeared because notifications are
 * blocked, and offers to open the system notification settings. onStart builds the dialog through
 * createDialog and shows it. The dialog's dismiss listener either schedules the next reminder or
 * turns the reminder off, then calls the dismissed callback, which finishes the guide.
 * canShowNotificationAlert decides whether the alert applies at all.
 */
package yo.activity.guide

import android.app.Activity
import android.content.DialogInterface.OnClickListener
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import lib.android.system.settings.LocationSettingsNavigator
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.prefs.ForecastSupport
import yo.host.prefs.HostPrefs
import yo.host.prefs.OfferPrefs

class TemperatureNotificationGuide(host: GuideHost) : Guide(host) {
    protected override fun onStart() {
        showAlert()
    }

    private fun showAlert() {
        // Throws if the main fragment is no longer attached to an activity.
        val activity = myHost.mainFragment.activity ?: throw IllegalStateException("Required value was null.")
        val builder = createDialog(activity, dismissed = {
            finish()
        })
        val alert = builder.create()
        alert.show()
    }

    companion object {
        fun createDialog(activity: Activity, dismissed: () -> Unit): AlertDialog.Builder {
            val alert = AlertDialog.Builder(activity)
            val checkboxView = View.inflate(activity, R.layout.alert_check_box, null)
            val checkBox = checkboxView.findViewById(R.id.alert_checkbox) as CheckBox
            // The checkbox starts checked, so closing the dialog without touching it schedules
            // another reminder.
            checkBox.isChecked = true
            checkBox.setText(ErrorStrings.translate("Remind Me Later"))
            alert.setMessage(ErrorStrings.translate("Cause: notifications were disabled for YoWindow.")
                    + "\n                    \n" + ErrorStrings.translate("Enable notifications to display the temperature."))
            val temperatureRemoved = ErrorStrings.translate("Temperature is gone from the status bar.")
            alert.setTitle(temperatureRemoved)
            alert.setIcon(R.drawable.ic_yowindow_circle_icon)
            // Because the dialog is cancelable, back or an outside tap also dismisses it and runs
            // the dismiss listener below.
            alert.setCancelable(true)
            alert.setView(checkboxView)
            val body = ErrorStrings.translate("Notification Settings")
            val openNotificationSettings = ErrorStrings.format("Open {0}", body)
            alert.setPositiveButton(openNotificationSettings,
                    OnClickListener { dialog, which ->
                        val appEnabled = LocationSettingsNavigator.areNotificationsEnabled(activity)
                        val channelEnabled = LocationSettingsNavigator.isNotificationChannelEnabled(activity, "prima")
                        if (!appEnabled) {
                            LocationSettingsNavigator.openNotificationSettings(activity)
                        } else if (!channelEnabled) {
                            LocationSettingsNavigator.openNotificationChannelSettings(activity, "prima")
                        } else {
                            // Notifications enabled, but something else goes wrong
                            LocationSettingsNavigator.openNotificationSettings(activity)
                        }
                    })
            alert.setOnDismissListener({ dialog ->
                if (checkBox.isChecked) {
                    // remind me later
                    val now = HostPrefs.getCurrentTime()
                    // Remind later doubles the stored delta for the following time and stores now
                    // plus the current delta under the launch-count key. For example, with delta
                    // 10 at time 100, it stores 110 and the next delta becomes 20.
                    val d = OfferPrefs.getOfferLaunchDelta("temperatureNotificationMissing")
                    OfferPrefs.setOfferLaunchDelta("temperatureNotificationMissing", d * 2)
                    OfferPrefs.setOfferLaunchCount("temperatureNotificationMissing", now + d)
                } else {
                    // never ask for notification again
                    OfferPrefs.setOfferLaunchCount("temperatureNotificationMissing", -1L)
                }
                // Runs in both branches and only after the preferences are written.
                dismissed()
            })
            return alert
        }

        @JvmStatic
        fun canShowNotificationAlert(): Boolean {
            // The alert is relevant only while the temperature notification is switched on in the
            // app and the system is blocking it.
            return ForecastSupport.isTemperatureNotificationEnabled() && ForecastSupport.isNotificationBlocked()
        }
    }
}
