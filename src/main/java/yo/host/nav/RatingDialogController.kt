/*
 * Shows a star-rating dialog and sends the outcome to either the review flow or a support email,
 * depending on how the submitted stars compare with minStars. show() builds and opens the dialog,
 * then starts autoCloseTimer. The listener added in init marks the rate offer as seen each time
 * that timer signals. cancelAutoClose() detaches that listener and stops the timer, and cancelling
 * the dialog also stops it. The lateinit dialog exists only after show(), so onClick and the Vote
 * button depend on show() having run first.
 */
package yo.host.nav

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.Analytics
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.time.Timer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.Host
import yo.host.prefs.HostPrefs
import yo.host.prefs.OfferPrefs

internal class RatingDialogController(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    private lateinit var dialog: AlertDialog
    /**
     * Ratings at or above this threshold go to the review flow and lower ones go to support. It is
     * 4 unless setMinStars changes it.
     */
    private var minStars = 4
    private val autoCloseTimer = Timer(1000)
    private val autoCloseListener: LibEventListener<LibEvent> = AutoCloseListener()


    private fun onRatingSubmitted(stars: Float) {
        // A zero rating takes the positive path too. With minStars 4, ratings of 0, 4.0 and 5.0
        // call markRated, while 3.5 opens the support email.
        if (stars == 0f || stars >= minStars) {
            HostPrefs.markRated()
            fragment.showReviewOrRating()
        } else {
            fragment.reportMailer.sendSupportEmail()
        }
        // Both branches close the dialog and record the rate offer as seen.
        dialog.dismiss()
        OfferPrefs.instance.markRateSeen()
    }

    private val mainActivity: MainActivity
        get() = fragment.mainActivity

    fun cancelAutoClose() {
        // The listener is removed before stopping, so no further signal from this timer marks the
        // offer seen.
        autoCloseTimer.signal.removeListener(autoCloseListener)
        autoCloseTimer.stop()
    }

    fun setMinStars(release: Int) {
        this.minStars = release
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        this.dialog.dismiss()
    }

    @SuppressLint("InflateParams")
    fun show() {
        Analytics.logEvent("show_rate_five_star")
        // When this flag is off the bar is hidden, and Vote submits whatever rating the hidden bar
        // holds.
        var withTrick = Host.getInstance().widgetPreferences.getFlag("five_star_trick")
        val builder = AlertDialog.Builder(mainActivity)
        val inflater = LayoutInflater.from(mainActivity)
        val view = inflater.inflate(R.layout.five_star_dialog_layout, null)
        (view.findViewById<View>(R.id.title) as TextView).text = ErrorStrings.localize("Rate YoWindow")
        val ratingBar = view.findViewById<View>(R.id.ratingBar) as RatingBar
        if (withTrick) {
            ratingBar.visibility = View.VISIBLE
        } else {
            ratingBar.visibility = View.GONE
        }
        val thankYou = ErrorStrings.localize("Thank you!")
        val thanksText = "$thankYou :-)"
        (view.findViewById<View>(R.id.text_thanks) as TextView).text = thanksText
        val skipButton = view.findViewById<View>(R.id.rate_button) as Button
        skipButton.text = ErrorStrings.localize("Vote!")
        // With the rating bar shown, the vote button stays hidden until the user changes it.
        skipButton.visibility = if (withTrick) View.GONE else View.VISIBLE
        skipButton.setOnClickListener {
            onRatingSubmitted(ratingBar.rating)
            dialog.dismiss()
        }
        // The Vote button appears on any rating change. fromUser is not checked.
        ratingBar.setOnRatingBarChangeListener { ratingBar2: RatingBar?, rating: Float, fromUser: Boolean -> skipButton.visibility = View.VISIBLE }
        builder.setView(view)
        // Cancelling only stops the timer. The listener stays registered.
        builder.setOnCancelListener { dialog: DialogInterface? -> autoCloseTimer.stop() }
        dialog = builder.create()
        dialog.show()
        // The timer starts only after the dialog is on screen.
        autoCloseTimer.start()
    }

    private class AutoCloseListener : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            OfferPrefs.instance.markRateSeen()
        }
    }

    init {
        // The listener is registered once per controller and stays until cancelAutoClose removes
        // it.
        autoCloseTimer.signal.add(autoCloseListener)
    }
}
