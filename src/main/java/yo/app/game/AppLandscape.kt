/*
 * Drives the app's landscape and counts down free trial days for premium landscapes. When a
 * landscape is set, the current color mapper state is stored and a listener is added to its
 * changed signal; each later change saves that state on the main thread. The listener is removed
 * again when the landscape is detached. Once a landscape is ready, a task posted to the main
 * thread runs the trial bookkeeping. That bookkeeping may lower the remaining day count, reset the
 * current location's landscape when the trial is used up, or show a guide.
 */
package yo.app.game

import app.landscape.region.RegionIds
import app.landscape.region.context.LandscapeContext
import app.waitscreen.LandscapeController
import lib.android.AndroidApp
import lib.android.Platform
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.time.Clock
import rs.lib.mp.event.LibEventListener
import yo.activity.MainFragment
import yo.activity.guide.TrialLandscapeGuide
import yo.app.App
import yo.host.Host
import yo.host.model.prefs.EggPrefs
import yo.host.prefs.HostPrefs
import yo.host.prefs.ServerUrlPrefs
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.model.repository.Options

/**
 * Landscape controller of the app; saves the color mapper state whenever it changes.
 */
class AppLandscape(private val app: App) : LandscapeController(LandscapeContext((app.view.stage.renderer as GlStageRenderer), app.model.momentModel, (app.soundManager))) {
    /**
     * Reads the mapper when the event fires, then does the save and the options write later on the
     * main thread.
     */
    private val listener: LibEventListener<Any> = object : LibEventListener<Any> {
        override fun onEvent(event: Any?) {
            val t = host.context.colorMapper
            AndroidApp.getInstance().mainThreadController.post {
                EggPrefs.saveEgg(t)
                Options.write.apply()
            }
        }
    }

    init {
        getContext().name = "App"
        getContext().clipMode = "clip"
        getContext().lastUpdateId = app.role
        getContext().setVisible(!Platform.isLite)
        sensors = app.locationSettings
    }

    /**
     * Must run before detachLandscape, which removes the listener added here.
     */
    fun onLandscapeSet(landscape: Landscape) {
        attachLandscape(landscape)
        (host as DisplayObject).name = "App"
        val t = host.context.colorMapper
        EggPrefs.setEgg(t)
        t.changedSignal.add(listener)
    }

    /**
     * Checks for the listener first, so detaching a landscape that was never set through
     * onLandscapeSet is allowed.
     */
    override fun detachLandscape() {
        val t = getContext().colorMapper
        if (t.changedSignal.has(listener)) {
            t.changedSignal.remove(listener)
        }
        super.detachLandscape()
    }

    override fun onLandscapeReady() {
        // Takes the id before posting, so the posted task uses the landscape that was ready at
        // that moment.
        val landscapeId = checkNotNull(host.landscape.info).id
        AndroidApp.getInstance().mainThreadController.post {
            if (paused) return@post
            if (landscapeId == "com.yowindow.sky") return@post
            if (app.role != 2
                && RegionIds.isBuiltInId(landscapeId)) {
                updateTrialState(landscapeId)
            }
        }
    }

    override fun onSettingsApplied() {
        if (!Platform.isLite) {
            host.context.setVisible(HostPrefs.isVisibleByDefault())
        }
    }

    /**
     * If the current location uses this landscape, it is switched to the village landscape; the
     * location manager is saved in every case.
     */
    private fun resetLocationIfMatches(landscapeId: String) {
        val model = Host.instance.model
        val info = model.locationManager
        val location = checkNotNull(app.model.currentLocation)

        if (location.landscapeId == landscapeId) {
            location.selectLandscape("com.yowindow.village")
            location.apply()
        }

        var item = info.current
        if (item.landscape == landscapeId) {
            item.landscape = landscapeId
        }

        info.save()
    }

    private fun updateTrialState(id: String) {
        val info = checkNotNull(LandscapeInfoCollection.get(id))
        val unlimitedAccess = Host.instance.model.unlimitedAccessManager
        val outdated = info.isNative && unlimitedAccess.isLocationDataOutdated()
        // No trial accounting for free landscapes, unlimited access, a custom server, or a native
        // landscape whose location data is outdated.
        if (!info.isPremium || !unlimitedAccess.isLimited || ServerUrlPrefs.isCustomServer() || outdated) return
        val trialTimestamp = info.trialTimestamp
        val now = System.currentTimeMillis()
        var trialDaysCount = info.trialDaysCounter
        var showTrialGuide = true
        if (trialDaysCount > 0) {
            if (!Clock.isToday(trialTimestamp)) {
                // more than one day since the last trial day
                if (now - trialTimestamp > 86400000L) {
                    trialDaysCount--
                    info.trialDaysCounter = trialDaysCount
                    info.trialTimestamp = now
                    showTrialGuide = (trialDaysCount != 0)
                    if (trialDaysCount == 0) {
                        info.trialTimestamp = 0
                    }
                } else {
                    showTrialGuide = false
                }
            }

            // A stored timestamp that is today or in the future is moved to now; an earlier one
            // keeps whatever the branch above stored.
            if (!Clock.isToday(trialTimestamp) && trialTimestamp <= now) {
                // do not change timestamp
            } else {
                info.trialTimestamp = now
            }
            info.trialDaysCounter = trialDaysCount
            info.apply()
        } else {
            resetLocationIfMatches(id)
            showTrialGuide = false
        }

        if (!showTrialGuide) return

        if (app.fragment is MainFragment) {
            val guideController = (app.fragment as MainFragment).getGuideHost()
            val guide = TrialLandscapeGuide(guideController, info.id, info.getManifest().drawableId)
            // Marked consumed when the stored trial day was already today, meaning the day was
            // counted on an earlier run.
            guide.consumed = Clock.isToday(trialTimestamp)
            guideController.showGuide(guide)
        }
    }
}
