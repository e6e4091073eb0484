/*
 * Shows a new-feature dialog that announces one landscape. The constructor fills the dialog's
 * image and texts, and the title comes from that landscape's manifest name. Confirming selects the
 * landscape as the app's location. Cancelling or dismissing ends the guide, and dismissing also
 * marks the landscape as seen and logs an analytics event.
 */
package yo.activity.guide

import rs.lib.mp.Analytics
import rs.lib.mp.locale.ErrorStrings
import yo.host.prefs.OfferPrefs
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class NewLandscapeGuide(host: GuideHost, private val landscapeId: String, imageResId: Int) : NewFeatureDialogGuide(host) {
    init {
        setImageResId(imageResId)
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val name = ErrorStrings.translate(checkNotNull(info.manifest.name))
        setTitle(name)
        setSummary(ErrorStrings.translate("New landscape"))
        setButtonText(ErrorStrings.translate("Open"))
    }

    override fun onConfirm() {
        val app = myHost.mainFragment.app
        app.selectLocation(landscapeId, false)
    }

    override fun onCancelled() {
        if (isRunning()) {
            finish()
        }
    }

    override fun onDismissed() {
        OfferPrefs.markFeatureSeen(landscapeId)
        Analytics.logEvent("new_landscape_offered")
        // The isRunning check stops finish from being called on a guide that has already ended.
        if (isRunning()) {
            finish()
        }
    }
}
