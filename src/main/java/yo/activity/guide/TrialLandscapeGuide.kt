/*
 * Builds a dialog offering a Full Version landscape as a trial. The texts, artwork and remaining
 * trial-day count come from the landscape's info and manifest. The dialog cannot be cancelled, so
 * a button click is the only way out, and that click finishes the guide. The unlock callback does
 * nothing.
 */
package yo.activity.guide

import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.locale.ErrorStrings
import yo.host.nav.StreetMenController
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * Offers to unlock a Full Version landscape that can be tried now.
 */
class TrialLandscapeGuide(host: GuideHost, private val landscapeId: String, private val index: Int) : GuideItem(host) {
    @JvmField
    var consumed = false

    override fun showDialog() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val manifest = info.getManifest()
        val name = ErrorStrings.translate(checkNotNull(manifest.name))
        val header = ErrorStrings.format("\"{0}\" landscape is a part of Full Version.", name)
        val message = header + " " + ErrorStrings.translate("However, you can try it now.")
        val dialog = StreetMenController(myHost.mainFragment.activity, name, message, 1)
        dialog.title = ErrorStrings.translate("Unlock landscape")
        dialog.summary = ErrorStrings.translate("All the landscapes available in Full Version of YoWindow")
        dialog.cancelable = false
        dialog.setImageResId(manifest.drawableId)
        // Passes the landscape's trial-day counter so the dialog can show how many trial days are
        // left.
        dialog.setTrialDays(info.trialDaysCounter)
        dialog.setOnUnlock { doNothing() }
        dialog.onButtonClick.add(object : LibEventListener<LibEvent> {
            override fun onEvent(eventArg: LibEvent?) {
                // Guards against a second click calling finish on a guide that has already ended.
                if (isFinished()) {
                    return
                }
                finish()
            }
        })
    }

    private fun doNothing() {
    }
}
