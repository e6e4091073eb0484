/*
 * Runs a landscape organizer screen as a child fragment inside MainFragment, and opens, reopens,
 * hides and removes it through the host's child FragmentManager. openLandscapeOrganizer builds the
 * arguments and calls showOrganizer, which either adds a new LandscapeOrganizerFragment or reuses
 * the one already in the container. observeViewModel then wires up the organizer's view model: a
 * cardLoader value goes to applyResult, a true disposeTimer value removes the fragment, and
 * commentOpened opens a nested categories fragment. applyResult hides the organizer, reports to
 * the caller's listener and stores the chosen landscape on the location, deferring itself through
 * pendingResult while the host's state is saved. The host calls restoreOrganizer,
 * restoreIfPending, applyPendingResult, onBackPressed and onDestroyView at its own lifecycle
 * points.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import lib.android.AndroidApp
import rs.lib.mp.Logger
import lib.android.util.PathUtils
import lib.android.intent.ResultListener
import rs.lib.mp.Analytics
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.task.ListenerTask
import rs.lib.mp.event.CallbackAdapter
import yo.app.R
import yo.host.Host
import yo.host.prefs.HostPrefs
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.card.LandscapeCardFragment
import yo.host.ui.landscape.category.CategoryItemsViewModel
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel
import yo.host.ui.landscape.organizer.data.LandscapeTransition
import yo.host.ui.landscape.organizer.model.LandscapeExtras
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The host is nullable so that onDestroyView can drop it; members that go through hostFragment1 or
 * hostActivity throw IllegalStateException once it is null.
 */
class OrganizerController(private var hostFragment: MainFragment?) {
    private var destroyed = false
    /**
     * Set when restoreOrganizer detaches a visible organizer; restoreIfPending reattaches it and
     * clears the flag, and hideOrganizer clears it too.
     */
    var restorePending = false
    /**
     * Holds a result received while the host's state was saved; applyPendingResult replays it, and
     * applyResult clears it once the result has been applied.
     */
    var pendingResult: LandscapeExtras? = null
    /**
     * Replaced only when the organizer is opened or reopened, not when an already visible
     * organizer just gets new options.
     */
    private var resultListener: ResultListener? = null
    /**
     * Counts attached organizer fragments: incremented in onAttached and decremented in onDetach,
     * so any value above one is reported.
     */
    private var fragmentCounter = 0
    /**
     * Compared by identity in observeCategories so that one categories model never gets its
     * listeners twice.
     */
    private var observedCategoriesModel: CategoryItemsViewModel? = null
    /**
     * Kept as one instance so that commentOpened.hasListener can find it and observeViewModel adds
     * it only once; a null bundle makes checkNotNull throw.
     */
    private val categoriesHandler: (Bundle?) -> Unit =
        { showCategories(checkNotNull(it)) }
    /**
     * Forwards every cardLoader value to applyResult; a null value throws.
     */
    private val resultObserver = Observer<LandscapeExtras> { result ->
        applyResult(checkNotNull(result))
    }
    lateinit var waitScreenTask: ListenerTask

    /**
     * Removes the organizer fragment when disposeTimer emits true; false is ignored and null
     * throws.
     */
    private val removeObserver: Observer<Boolean?> = object : Observer<Boolean?> {
        /**
         * Called when the data is changed.
         * @param t  The new data
         */
        override fun onChanged(t: Boolean?) {
            if (!checkNotNull(t)) return
            removeLandscapeOrganizer()
        }
    }
    private val transitionObserver = Observer<LandscapeTransition> { transition ->
        onTransition(transition)
    }

    private fun onTransition(transition: LandscapeTransition) {
        LandscapeCardFragment()
        throw NullPointerException()
    }

    /**
     * Reuses the organizer already in the container unless its view model reports that the new
     * params need a reload. Example: an existing organizer whose isReloadNeeded returns true is
     * removed with commitNow, organizer is set to null, and the creation branch below adds a fresh
     * fragment.
     */
    private fun showOrganizer(args: Bundle) {
        Logger.info("LandscapeOrganizerController", "showLandscapeOrganizer")
        val screenTrackingTitle = "Landscape Organizer"
        Analytics.getService().logScreen(hostActivity, screenTrackingTitle)
        val fm = hostFragment1.childFragmentManager
        var organizer = fm.findFragmentById(R.id.landscape_organizer_container)
        var needToCreate = false
        if (organizer != null) {
            val params = LandscapeOrganizerParams.COMPANION.fromArgs(args)
            val model = ViewModelProvider(organizer)[LandscapeOrganizerViewModel::class.java]
            // needToCreate stays false when no organizer exists; in that case the null check below
            // alone decides creation.
            needToCreate = model.isReloadNeeded(params)
        }
        if (needToCreate && organizer != null) {
            removeLandscapeOrganizer()
            organizer = null
        }
        if (organizer == null) {
            val newOrganizer = LandscapeOrganizerFragment()
            val gdprFlow = hostFragment?.app?.gdprFlow
            // The personalized-ads argument defaults to false when the host, its app or the gdpr
            // flow is null.
            val enablePersonalizedAds = gdprFlow?.getPersonalizedAds() ?: false
            args.putBoolean("enable_personalized_ads", enablePersonalizedAds)
            newOrganizer.setArguments(args)
            // The view model is observed only once the new fragment reports that it is attached,
            // not as soon as the transaction is queued.
            newOrganizer.onAttached.addListener(CallbackAdapter.wrap {
                fragmentCounter++
                if (fragmentCounter != 1 && Flags.checksEnabled) {
                    throw IllegalStateException("Check failed.")
                }
                if (fragmentCounter > 1) {
                    CrashReporter.setInt(
                        "fragmentCounter",
                        fragmentCounter
                    )
                    CrashReporter.logException(IllegalStateException("More than one fragment attached to the model"))
                }
                observeViewModel(newOrganizer)
            })
            newOrganizer.onDetach.add {
                fragmentCounter--
            }
            // commitAllowingStateLoss lets the add go through even after the host saved its state.
            // The commit is asynchronous, so findOrganizerFragment sees the new fragment only
            // after the transaction has run.
            fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, newOrganizer)
                .commitAllowingStateLoss()
        } else {
            // An existing organizer gets its observers re-added (observeViewModel skips those
            // already present) and the new arguments applied before it is reattached.
            observeViewModel(organizer)
            updateOrganizer(args)
        }
    }

    /**
     * Applies extras to the organizer's view model when they are given, re-subscribes to a nested
     * categories fragment if one exists, then reattaches the organizer. With null extras, as from
     * restoreIfPending, only the wiring and the reattach happen. Returns silently when there is no
     * organizer.
     */
    private fun updateOrganizer(extras: Bundle?) {
        val organizerFragment = findOrganizerFragment() ?: return
        if (extras != null) {
            val model = ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
            model.applyArguments(extras)
        }
        if (categoriesFragment != null) {
            observeCategories()
        }
        hostFragment1.childFragmentManager.beginTransaction().attach(organizerFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss()
    }

    /**
     * Hides the organizer's menu and puts a new categories fragment into the organizer's nested
     * slot. commitNow makes that fragment findable at once, so observeCategories can reach its
     * view model. Throws when no organizer is present.
     */
    private fun showCategories(args: Bundle) {
        val organizerFragment = findOrganizerFragment()
        organizerFragment?.setMenuVisibility(false)
        val categoriesFragment = LandscapeCategoryItemsFragment()
        categoriesFragment.setArguments(args)
        val organizer = this.findOrganizerFragment()
            ?: throw IllegalStateException("Required value was null.")
        organizer.childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment).commitNow()
        observeCategories()
    }

    /**
     * Serves the categories refreshEvents by forwarding to the organizer model's
     * onInstallFullVersionClick; does nothing when there is no organizer.
     */
    private fun resetViewModel() {
        val organizerModel = findOrganizerViewModel()
        organizerModel?.onInstallFullVersionClick()
    }

    /**
     * Throws if the organizer is gone by the time a categories selection arrives.
     */
    private fun passItemToViewModel(item: LandscapeItem) {
        val organizerFragment = findOrganizerFragment() ?: throw IllegalStateException("Required value was null.")
        val organizerModel = ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
        organizerModel.onLandscapeSelected(item)
    }

    /**
     * Throws after onDestroyView, or when the host fragment is not attached to an activity.
     */
    private val hostActivity: Activity
        get() = hostFragment?.activity ?: throw IllegalStateException("Required value was null.")

    /**
     * Null when either the organizer or its nested categories fragment is absent. The cast is
     * nullable, so a fragment of another type in that slot would throw ClassCastException.
     */
    private val categoriesFragment: LandscapeCategoryItemsFragment?
        get() {
            val organizer = findOrganizerFragment() ?: return null
            return organizer.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoryItemsFragment?
        }

    /**
     * A non-null view of hostFragment; throws IllegalStateException once onDestroyView has cleared
     * it.
     */
    private val hostFragment1: MainFragment
        get() = hostFragment ?: throw IllegalStateException("Required value was null.")

    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        return hostFragment1.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    private fun findOrganizerViewModel(): LandscapeOrganizerViewModel? {
        val organizer = findOrganizerFragment() ?: return null
        return ViewModelProvider(organizer)[LandscapeOrganizerViewModel::class.java]
    }

    /**
     * Applies the organizer's result. It hides the organizer, removes it outright when the
     * landscape was modified or unlocked or a flag is pending, and notifies the listener with an
     * Intent built from the extras. It then assigns the selected landscape to the current location
     * and shows a wait screen while a different or modified landscape loads.
     */
    private fun applyResult(extras: LandscapeExtras) {
        // When transactions are not allowed the result is kept and replayed later by
        // applyPendingResult, which hides the organizer then.
        if (hostFragment1.isStateSaved) {
            pendingResult = extras
            return
        }
        hideOrganizer()
        // After removal, the next open builds a new fragment instead of reattaching this one.
        if (extras.modified || extras.unlocked || extras.flagPending) {
            removeLandscapeOrganizer()
        }
        // Cleared only after hiding, so a later applyPendingResult does not replay a result that
        // has already been applied.
        pendingResult = null
        hostFragment1.releaseGlWait()
        val out = Intent()
        extras.writeExtras(out)
        // The listener is notified before the early return below, so it sees every applied result.
        if (resultListener != null) resultListener!!.onResult(out)
        // When index equals 12, the subscription activity is opened and none of the location or
        // landscape updates below run.
        if (extras.index == 12) {
            hostFragment1.openSubscriptionActivity(1)
            return
        }
        // These values are read back from the Intent that writeExtras filled, so they depend on
        // the keys that method writes.
        var landscapeId =
            out.getStringExtra("selectedLandscapeId")
        val landscapeModified =
            out.getBooleanExtra("extra_landscape_modified", false)
        Logger.infof("LandscapeOrganizerController", "onLandscapeOrganizerFinish: selectedLandscapeId=%s", landscapeId)
        val landscapeUnlocked =
            out.getBooleanExtra("extra_landscape_unlocked", false)
        val landscapeTitle = out.getStringExtra("extra_landscape_name")
        val model = hostFragment1.app.model.location
        val info = model.locationManager
        var selectToGeoLocation = false
        // The geo-location choice is honoured only when the current location is a geo location;
        // otherwise it stays false.
        if (model.isGeoLocation) {
            selectToGeoLocation =
                out.getBooleanExtra("extra_select_to_geo_location", false)
        }
        // With no selection in the result, falls back to the landscape stored for the current
        // location id; it stays null if that id is null too.
        if (landscapeId == null) {
            val originalLocationId = model.id
            if (originalLocationId != null) {
                landscapeId = Host.getInstance().dataStore.getLandscapeId(originalLocationId)
            }
        }
        // Throws when the location manager cannot resolve the current location id.
        val geoLocationId = info.resolveId(model.id) ?: throw IllegalStateException("Required value was null.")
        val geoLocationInfo = LocationInfoCollection.requireInfo(geoLocationId)
        // When selecting to the geo location, the landscape goes to the object from getGeoInfo and
        // the resolved location gets a fixed marker value; otherwise the resolved location gets
        // the landscape directly.
        if (selectToGeoLocation) {
            val moved = info.getGeoInfo()
            geoLocationInfo.setLandscape("#global")
            moved.setLandscape(landscapeId)
        } else {
            geoLocationInfo.setLandscape(landscapeId)
        }
        // The location info is applied first, then the manager's delta and apply, and only then
        // does the app apply the selected location.
        geoLocationInfo.apply()
        info.requestDelta()
        info.apply()
        hostFragment1.app.applySelectedLocation(true)
        if (landscapeId != null) {
            // landscapeKey is the landscape's path, and it is compared with the loaded landscape's
            // id inside the posted block below.
            val landscapeKey = Host.getInstance().dataStore.getLandscapePath(landscapeId)
            HostPrefs.save()
            if (landscapeModified) {
                // Marks the cached info as pending reload so the modified landscape is loaded
                // again; missing info is skipped.
                val landscapeInfo = LandscapeInfoCollection.get(landscapeKey)
                landscapeInfo?.isReloadPending = true
            }
            val appActivity = hostFragment1.app

            //wait until landscape is loaded or needed to reload
            appActivity.threadController.post {
                // The block runs later on the app thread, so it does nothing if the app has
                // started disposing in the meantime.
                if (appActivity.isDisposingFlag) return@post
                val current = appActivity.view.landscapeHolder.host.getLandscape().info
                    ?: throw IllegalStateException("Required value was null.")
                // No wait screen is shown when the same landscape is already loaded and unchanged;
                // for example, a current id equal to landscapeKey with landscapeModified false
                // returns here.
                if (PathUtils.isEqual(current.id, landscapeKey) && !landscapeModified) return@post
                // waitScreenTask is replaced on every wait. The nested posts finish it after one
                // hop through the global thread controller and back onto the app's thread.
                waitScreenTask = ListenerTask()
                waitScreenTask.start()
                appActivity.view.waitScreenController.show(waitScreenTask, true)
                AndroidApp.instance.threadController.post {
                    appActivity.threadController.post {
                        if (appActivity.isDisposingFlag) return@post
                        waitScreenTask.done()
                    }
                }
            }
        }
        // An unlock shows a toast naming the landscape; otherwise an interstitial ad is shown only
        // when the app has no native window.
        if (landscapeUnlocked) {
            Toast.makeText(
                hostActivity,
                ErrorStrings.format(
                    "Landscape \"{0}\" unlocked.",
                    landscapeTitle
                ),
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            if (!hostFragment1.app.hasNativeWindow()) {
                hostFragment1.showInterstitialAd()
            }
        }
    }

    /**
     * Call this once the host can commit transactions again; it does nothing when no result was
     * deferred, and a result that is still blocked stays pending.
     */
    fun applyPendingResult() {
        val extras = pendingResult ?: return
        applyResult(extras)
    }

    /**
     * Detaches rather than removes, so the fragment and its view model stay in the manager for
     * reopening, and stops observing cardLoader while the organizer is closed. An absent or
     * invisible organizer returns early, with its observers left in place. Logs a null screen
     * title.
     */
    private fun hideOrganizer() {
        restorePending = false
        val screenTrackingTitle: String? = null
        Analytics.getService().logScreen(hostActivity, screenTrackingTitle)
        val fragmentManager: FragmentManager = hostFragment1.childFragmentManager
        val organizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container) ?: return
        if (!organizerFragment.isVisible) return
        fragmentManager.beginTransaction().detach(organizerFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit()
        val model = ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
        model.cardLoader.removeObservers(hostFragment1)
    }

    /**
     * Removes the LiveData observers owned by the host and clears every commentOpened listener, so
     * observeViewModel can add them again later.
     */
    private fun detachObservers() {
        val organizerFragment = findOrganizerFragment() ?: return
        val model = ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
        model.cardLoader.removeObservers(hostFragment1)
        model.disposeTimer.removeObservers(hostFragment1)
        model.commentOpened.clear()
    }

    /**
     * After the host is recreated, re-wires observers on a surviving organizer. If that organizer
     * is not hidden, it is detached and restorePending is set so that restoreIfPending reattaches
     * it. Categories listeners are restored as well.
     */
    fun restoreOrganizer() {
        val organizer = findOrganizerFragment()
        if (organizer != null) {
            observeViewModel(organizer)
            if (!organizer.isHidden) {
                if (Flags.debugToastsEnabled) {
                    Toast.makeText(
                        hostActivity,
                        "Landscape organizer restored and visible",
                        Toast.LENGTH_LONG
                    ).show()
                }
                hostFragment1.childFragmentManager.beginTransaction().detach(organizer).commit()
                restorePending = true
            }
        }
        if (categoriesFragment != null) {
            observeCategories()
        }
    }

    /**
     * Subscribes the organizer view model's handlers to the categories model's four event streams.
     * Every handler throws if the organizer is gone when its event arrives.
     */
    private fun observeCategories() {
        val categoriesFragment = this.categoriesFragment
        if (categoriesFragment == null) {
            return
        }
        val categoriesModel = ViewModelProvider(categoriesFragment)[CategoryItemsViewModel::class.java]
        // Listeners are added once per categories model; repeated calls on the same model return
        // early.
        if (categoriesModel === observedCategoriesModel) return
        observedCategoriesModel = categoriesModel
        categoriesModel.itemListEvents.addListener { items ->
            val organizerFragment = findOrganizerFragment() ?: throw IllegalStateException("Required value was null.")
            val organizerModel = ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
            organizerModel.onLandscapesDeletedFromCategory(items)
        }
        categoriesModel.itemSelectEvents.addListener { event ->
            val organizerFragment = findOrganizerFragment() ?: throw IllegalStateException("Required value was null.")
            val organizerModel = ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
            // A null edit event is ignored.
            if (event != null) {
                organizerModel.onLandscapeEditedFromCategory(event)
            }
        }
        categoriesModel.selectedItemEvents.add(CallbackAdapter.wrap {
            val item = it ?: throw IllegalStateException("Required value was null.")
            this.passItemToViewModel(item)
        })
        categoriesModel.refreshEvents.add(CallbackAdapter.wrap {
            this.resetViewModel()
        })
    }

    /**
     * Each registration is skipped when its stream already has an observer or listener, so
     * repeated calls add at most one of each. The LiveData observers are bound to the host
     * fragment's lifecycle.
     */
    private fun observeViewModel(organizerFragment: Fragment) {
        val model = ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
        if (!model.cardLoader.hasObservers()) {
            model.cardLoader.observe(hostFragment1, resultObserver)
        }
        if (!model.disposeTimer.hasObservers()) {
            model.disposeTimer.observe(hostFragment1, removeObserver)
        }
        if (!model.commentOpened.hasListener(categoriesHandler)) {
            model.commentOpened.addListener(categoriesHandler)
        }
    }

    /**
     * Reattaches an organizer that restoreOrganizer detached, passing no new arguments, and then
     * clears the flag.
     */
    fun restoreIfPending() {
        if (restorePending) {
            updateOrganizer(null)
            restorePending = false
        }
    }

    /**
     * Returns true when the back press was handled. An open categories fragment is removed and the
     * organizer's menu shown again. Otherwise the organizer gets the event first; if it does not
     * consume it, the organizer is hidden and false is returned. Returns false when no organizer
     * is visible.
     */
    fun onBackPressed(): Boolean {
        val organizer = findOrganizerFragment() ?: return false
        if (!organizer.isVisible) {
            return false
        }
        val categoriesFragment = this.categoriesFragment
        if (categoriesFragment == null) {
            val cardLoader =
                ViewModelProvider(organizer)[LandscapeOrganizerViewModel::class.java].cardLoader
            PathUtils.check(cardLoader.hasActiveObservers(), "No result observers active!")
            // Delegates to the organizer only while the result observer is active, so a consumed
            // back press can still deliver its result.
            if (cardLoader.hasActiveObservers()
                && organizer.doBackPressed()
            ) {
                // the organizer consumed the event
                return true
            }
            // The GL wait is released before hiding, on the path where the organizer closes itself
            // without a result.
            hostFragment1.releaseGlWait()
            hideOrganizer()
            return false
        }
        val categoriesParentFragment = findOrganizerFragment()
        categoriesParentFragment?.setMenuVisibility(true)
        organizer.childFragmentManager.beginTransaction().remove(categoriesFragment).commit()
        return true
    }

    /**
     * Arguments start with the landscape stored for the current location under
     * selectedLandscapeId. Options are merged after that, so an options entry with the same key
     * replaces it.
     */
    fun openLandscapeOrganizer(
        options: Bundle?,
        resultListener: ResultListener?
    ) {
        Logger.info("LandscapeOrganizerController", "openLandscapeOrganizer")
        val organizerFragment = findOrganizerFragment()
        // A hidden or closed (detached) organizer is reopened with fresh arguments; a visible one
        // only gets its params updated.
        if (organizerFragment == null || organizerFragment.isHidden || organizerFragment.isDetached) {
            this.resultListener = resultListener
            val analyticsEvent = "open_landscape_organizer"
            Analytics.logEvent(analyticsEvent, null)
            val model = hostFragment1.app.model.location
            val dataStore = Host.getInstance().dataStore
            val selectedLandscapeId = dataStore.getLandscapeId(
                model.id
            )
            val args = Bundle()
            args.putString(
                "selectedLandscapeId",
                selectedLandscapeId
            )
            if (options != null) {
                args.putAll(options)
            }
            hostFragment1.busyBegin()
            showOrganizer(args)
        } else {
            organizerFragment.setMenuVisibility(true)
            Logger.debug("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
            val model =
                ViewModelProvider(organizerFragment)[LandscapeOrganizerViewModel::class.java]
            // On this path, resultListener and the busy state are left unchanged.
            model.updateParams(options)
        }
    }

    /**
     * Observers are detached while the fragment can still be found. commitNow removes it
     * synchronously, so showOrganizer can add a replacement in the same pass. Does nothing when no
     * organizer exists.
     */
    fun removeLandscapeOrganizer() {
        Logger.debug("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (findOrganizerFragment() == null) {
            //the Organizer is not there
            return
        }
        detachObservers()
        hostFragment1.childFragmentManager.beginTransaction()
            .remove(
                (findOrganizerFragment()
                    ?: throw IllegalStateException("Required value was null."))
            )
            .commitNow()
    }

    /**
     * detachObservers runs before hostFragment is cleared because it needs the host; after this,
     * calls that go through hostFragment1 throw.
     */
    fun onDestroyView() {
        Logger.info("LandscapeOrganizerController", "onDestroyView")
        destroyed = true
        detachObservers()
        hostFragment = null
    }
}
