/*
 * Hosts the location search screen as a fragment: creation arguments choose the layout and mode,
 * and a CategoryItemsViewModel held in controller does the work while the fragment relays between
 * it and a LocationSearchView. onCreate gives the controller a permission checker and the mode
 * flags. onViewCreated then wires view events (queries, clicks, selections, swipes, drags) to
 * controller calls and subscribes to controller observables that drive the view, before restoring
 * saved state and calling onViewReady. A LocationMenuController in model shows a per-item popup
 * menu, and a Snackbar offers undo after a delete. onStop and onDestroyView dismiss the popup and
 * snackbar and release the controller and view.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import n.e.host.HostFragment
import app.view.animation.fade.SplashHelper
import com.google.android.material.snackbar.Snackbar
import lib.android.DebugFlags
import rs.lib.mp.Logger
import lib.android.system.settings.LocationSettingsNavigator
import lib.android.ui.util.UnitConverter
import lib.android.ui.util.VoiceSupport
import rs.lib.mp.CrashReporter
import rs.lib.mp.event.CallbackAdapter
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.Host
import yo.host.prefs.HudPrefs
import yo.host.ui.landscape.permission.ActivityPermissionChecker
import yo.host.ui.landscape.menu.action.ActivityRequest
import yo.host.ui.location.organizer.view.ListItem
import yo.host.ui.location.organizer.view.LocationItemTouchCallback
import yo.host.ui.location.organizer.view.LocationItem as LocationListItem
import yo.host.ui.location.organizer.view.LocationSearchView
import yo.lib.mp.model.location.LocationManager

/**
 * searchView and suggestionsSection are looked up by id in rootView on every access, so they can
 * only be used between doCreateView and onDestroyView.
 */
class LocationSearchFragment : HostFragment() {
    companion object {
        /**
         * Both flags go into the arguments bundle so they survive fragment re-creation;
         * isInitialHomeSearch and isGdprEnabled read them back.
         */
        fun newInstance(initialHomeSearch: Boolean, gdprEnabled: Boolean): LocationSearchFragment {
            val fragment = LocationSearchFragment()
            val args = Bundle()
            args.putBoolean("initial_home_search", initialHomeSearch)
            args.putBoolean("gdpr_enabled", gdprEnabled)
            fragment.arguments = args
            return fragment
        }

        /**
         * Sets is_picker_mode and gives location_picker_fragment as custom_layout, which
         * doCreateView inflates instead of the default; the home-search and GDPR flags are absent
         * and read as false.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val fragment = LocationSearchFragment()
            val args = Bundle()
            args.putBoolean("is_picker_mode", true)
            args.putInt("custom_layout", R.layout.location_picker_fragment)
            fragment.arguments = args
            return fragment
        }
    }

    init {
        logTag = "LocationSearchFragment"
    }

    /**
     * Resolved from the Host singleton on first use; only the geolocation check in onViewCreated
     * reads it.
     */
    private val locationInfo: LocationManager by lazy { Host.getInstance().model.locationManager }
    private lateinit var rootView: View
    /**
     * Updated by the touch listener and onConfigurationChanged; starting undefined makes the first
     * configuration change compare as different.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED
    /**
     * Keyboard visibility as tracked here: seeded from HudPrefs in onViewCreated, updated by
     * keyboardShown events and before a delete snackbar, and written back to HudPrefs when
     * keyboardVisible fires.
     */
    private var voiceEnabled = false

    /**
     * Reused buffer that getGlobalVisibleRect refills on each ACTION_DOWN; isTouchOutside compares
     * raw touch coordinates with its bottom.
     */
    private val searchViewBounds = Rect()
    private val model = LocationMenuController()
    /**
     * Readable from outside; the setter is private.
     */
    var controller = CategoryItemsViewModel()
        private set
    private var snackbar: Snackbar? = null

    private val location: LocationManager
        get() = locationInfo

    private val searchView: LocationSearchView
        get() = rootView.findViewById<View>(R.id.search_view_root) as LocationSearchView

    private val suggestionsSection: View
        get() = rootView.findViewById(R.id.suggestions_section)

    /**
     * 0 when the argument is absent, which doCreateView treats as a request for the default
     * layout.
     */
    private val customLayout: Int
        get() = arguments?.getInt("custom_layout", 0) ?: 0

    /**
     * Triggered by controller.locationDenied; the positive button goes through the controller
     * instead of opening settings here.
     */
    private fun showLocationDeniedDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(ErrorStrings.translate("YoWindow was denied location access.") + " " + ErrorStrings.translate("Enable location access in YoWindow system settings.") + "")
        builder.setPositiveButton(
            ErrorStrings.format("Open {0}", ErrorStrings.settingsTitle())
        ) { _, _ -> onOpenSettingsClick() }
        val alert = builder.create()
        alert.show()
    }

    private fun onOpenSettingsClick() {
        controller.openSystemLocationSettings()
    }

    /**
     * Other action ids are ignored; checkNotNull throws IllegalStateException if the fragment has
     * no activity.
     */
    private fun handleEvent(e: ActivityRequest) {
        // 11: open the system location settings
        if (e.actionId == 11) {
            LocationSettingsNavigator.openLocationSettings(checkNotNull(activity))
        }
    }

    /**
     * Both a missing bundle and a missing key yield false, since Bundle.getBoolean defaults to
     * false.
     */
    private val isGdprEnabled: Boolean
        get() = arguments?.getBoolean("gdpr_enabled") ?: false

    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean("initial_home_search") ?: false

    private val isPickerMode: Boolean
        get() = arguments?.getBoolean("is_picker_mode") ?: false

    private fun scrollTo(index: Int) {
        searchView.scrollToItem(index)
    }

    private var itemTouchHelper: ItemTouchHelper? = null
    private var touchCallback: LocationItemTouchCallback? = null

    /**
     * Installed on rootView to close the search when the user taps below the search view. It acts
     * only on ACTION_DOWN while the search view has a visible rect; true consumes the tap, false
     * lets it pass on.
     */
    private val touchListener = object : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (searchView.getGlobalVisibleRect(searchViewBounds) && event.action == MotionEvent.ACTION_DOWN) {
                orientation = resources.configuration.orientation
                val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
                // Debug flags can force closing on any tap, or on any tap in landscape, whatever
                // its position.
                if (isTouchOutside(event) || (DebugFlags.closeInLandscape && isLandscape) || DebugFlags.closeAlways) {
                    controller.handleOutsideTouch()
                    return true
                }
            }
            return false
        }

        // Below API 29 any tap under the search view's bottom counts. Otherwise the tap must also
        // lie 48dp or more from both screen edges: with a 1080px screen and 48dp = 144px, rawX
        // must fall in 144..936.
        private fun isTouchOutside(event: MotionEvent): Boolean {
            if (Build.VERSION.SDK_INT < 29 && event.rawY > searchViewBounds.bottom) {
                return true
            }

            val argXPx: Int = UnitConverter.dpToPx(requireActivity(), 48)
            val screenSize: Point = LocationSettingsNavigator.getScreenSize(
                activity ?: error("Required value was null.")
            )
            // touches near the left or right screen edge are not counted
            val insideX: Boolean =
                !(event.rawX < argXPx) && !(event.rawX > screenSize.x - argXPx)
            val insideY: Boolean = (event.rawY > searchViewBounds.bottom)
            return insideX && insideY
        }
    }

    /**
     * Inflates custom_layout when it is positive, else location_search_fragment, without attaching
     * to parent; rootView must be set here because the view getters resolve through it.
     */
    override fun doCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val customLayout = if (customLayout > 0) customLayout else R.layout.location_search_fragment

        val view = inflater.inflate(customLayout, parent, false)
            .also { rootView = it }

        return view
    }

    /**
     * On small screens a change to landscape widens the search view to 420dp, and any orientation
     * change is passed to the controller; on large screens the width from onViewCreated is left
     * alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val largeScreen = resources.getBoolean(R.bool.large_screen)
        val newOrientation = resources.configuration.orientation
        if (!largeScreen && orientation != newOrientation) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                val lp = searchView.layoutParams
                lp.width = UnitConverter.dpToPx(requireContext(), 420)
                searchView.layoutParams = lp
            }
            controller.onOrientationChanged(newOrientation)
        }
        // Stored even when nothing was handled, so the next comparison starts from the current
        // orientation.
        orientation = newOrientation
    }

    /**
     * The controller's answer decides whether the back press is consumed.
     */
    override fun doBackPressed(): Boolean {
        return controller.handleBackPressed()
    }

    /**
     * Runs before the view exists, so the controller has its permission checker and mode flags
     * before onViewCreated calls restoreState and onViewReady.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller.setPermissionChecker(
            ActivityPermissionChecker(checkNotNull(activity))
        )
        val argsLog = "onCreate: isInitialHomeSearch=$isInitialHomeSearch"
        Logger.log(this.logTag, argsLog)

        controller.setInitialHomeSearch(isInitialHomeSearch)
        controller.setPickerMode(isPickerMode)
    }

    /**
     * The controller, popup selection, root touch listener and search view are released while
     * rootView is still reachable, and the superclass runs last.
     */
    override fun onDestroyView() {
        val argsLog = "onDestroyView"
        Logger.log(this.logTag, argsLog)

        controller.onViewDestroyed()

        controller.release()
        model.clearSelection()
        rootView.setOnTouchListener(null)
        searchView.release()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        controller.onResume()
    }

    /**
     * Only the controller's state is written; onViewCreated passes it back through restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        controller.saveState(outState)
    }

    /**
     * Dismisses a pending delete snackbar and the item popup so neither stays up once the screen
     * stops.
     */
    override fun onStop() {
        snackbar?.dismiss()
        snackbar = null
        model.dismissPopup()
        super.onStop()
    }

    /**
     * Captured in onViewCreated and used there only to choose the initial width.
     */
    private var lastOrientation = Configuration.ORIENTATION_UNDEFINED

    /**
     * Widens the search view to 420dp on large screens or in landscape. The touch listener, event
     * bindings and controller subscriptions are set up before restoreState and onViewReady, so
     * changes made during those calls already have observers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val argsLog = "onViewCreated"
        Logger.log(this.logTag, argsLog)

        val largeScreen = resources.getBoolean(R.bool.large_screen)
        lastOrientation = resources.configuration.orientation
        val isLandscape = lastOrientation == Configuration.ORIENTATION_LANDSCAPE
        if (largeScreen || isLandscape) {
            val lp = searchView.layoutParams
            lp.width = UnitConverter.dpToPx(requireContext(), 420)
            searchView.layoutParams = lp
        }

        rootView.setOnTouchListener(touchListener)
        bindSearchView()
        subscribeToController()

        voiceEnabled = HudPrefs.isKeyboardVisible()
        controller.setVoiceEnabled(voiceEnabled)

        if (savedInstanceState != null) {
            controller.restoreState(savedInstanceState)
        }

        controller.onViewReady()

        searchView.requestEditorFocus(true)

        if (voiceEnabled) {
            searchView.showKeyboard()
        }

        // A first home search with geolocation disabled puts the view into state 5.
        if (isInitialHomeSearch && !location.isGeoLocationEnabled) {
            searchView.setState(5)
        }

        rootView.visibility = View.VISIBLE

        // Starts the splash effect on the suggestions section with a duration of 300.
        val splashHelper = SplashHelper(suggestionsSection)
        splashHelper.onFinish.add {
        }
        splashHelper.setDuration(300)
        splashHelper.start()
    }

    /**
     * Runs through the controller's delete listener: the row leaves the view at once and Undo
     * hands index and item back to controller.restoreItem. Any earlier snackbar is dismissed
     * first, so only one undo is offered at a time.
     */
    private fun showSnackbar(index: Int, item: LocationListItem) {

        val wasVisible = snackbar != null
        snackbar?.dismiss()
        snackbar = null

        val argsLog = "showSnackbar: ${item.locationId}, previous visible $wasVisible"
        Logger.log(this.logTag, argsLog)

        searchView.removeItem(index)

        // Keyboard state is read before hiding it, so voiceEnabled keeps the state from before the
        // snackbar.
        voiceEnabled = searchView.getKeyboardShown().value as Boolean
        searchView.hideKeyboard(true)

        // DISMISS_EVENT_ACTION means Undo was pressed; handled lets the rest of the dismissal path
        // run at most once for this callback.
        val snackbarCallback = object : Snackbar.Callback() {
            var handled = false
            override fun onShown(sb: Snackbar) {
                val argsLog = "showSnackbar: shown ${item.locationId}"
                Logger.log(this@LocationSearchFragment.logTag, argsLog)

                snackbar = sb
            }

            override fun onDismissed(sb: Snackbar?, event: Int) {
                val cancelled = event == DISMISS_EVENT_ACTION
                val argsLog =
                    "showSnackbar: dismiss for ${item.locationId}, cancelled $cancelled, event=$event"
                Logger.log(this@LocationSearchFragment.logTag, argsLog)

                // Cleared on every dismissal so the next showSnackbar finds no earlier snackbar.
                snackbar = null
                if (cancelled) return
                if (handled) return
                handled = true
            }
        }

        // Anchored to searchView; Snackbar searches upward from it for a suitable parent.
        val snackbar = Snackbar.make(
            searchView,
            ErrorStrings.translate("Delete"), Snackbar.LENGTH_SHORT
        )
        snackbar.setAction(
            ErrorStrings.translate("Undo")
        ) { v -> onUndoClick(index, item, v) }

        snackbar.addCallback(snackbarCallback)
        snackbar.show()
        this.snackbar = snackbar
    }

    /**
     * The clicked view is unused; restoring goes through the controller with the original index
     * and item.
     */
    private fun onUndoClick(index: Int, item: LocationListItem, view: View) {
        controller.restoreItem(index, item)
    }

    /**
     * Connects each user event of the search view to a controller call and attaches an
     * ItemTouchHelper; setup runs only when the view reports it is not yet initialized.
     */
    private fun bindSearchView() {
        searchView.setPersonalizedAdsEnabled(isGdprEnabled)
        if (!searchView.isInitialized()) {
            searchView.setup()
        }

        // Null emissions are skipped so voiceEnabled always keeps a Boolean.
        searchView.getKeyboardShown().add { v ->
                if (v === null) return@add
                voiceEnabled = v
            }

        searchView.currentLocationClicks.add(
            CallbackAdapter.wrap<Any?> {
                controller.requestCurrentLocation()
            }
        )
        searchView.backClicks.add {
            controller.handleBackPressed()
        }
        // Null text is skipped, so onQueryChanged only receives real strings.
        searchView.queryChanges.add { text ->
                if (text == null) return@add
                controller.onQueryChanged(text)
            }

        searchView.clearEvents.add {
                controller.clearSearch()
            }

        searchView.retryClicks.add {
                controller.retry()
            }

        val isVoiceAvailable = VoiceSupport.isAvailable(
            activity
        )

        // Each selection is cast to LocationListItem; the cast throws for any other type.
        searchView.getSearchViewItemCallback().itemSelections.add { item ->
            controller.selectItem(item as LocationListItem)
        }

        // A press opens the item's popup in a fixed order: a once listener waits for the
        // controller's choice list, then selectForLocation asks for it. When the list arrives,
        // model shows the menu anchored to the pressed view, dismissal scrolls back to the item,
        // and a chosen action goes to handleItemAction.
        searchView.getSearchViewItemCallback().itemPresses.add { e ->
            if (e == null) error("Required value was null.")
            controller.choiceEvents.once { list ->
                checkNotNull(list)
                val hostActivity = checkNotNull(activity)
                model.onDismissSignal.once {
                    // indexOf returns -1 when the item is no longer in the list, and then no
                    // scroll happens.
                    val index = (controller.locationItems.value as List<*>).indexOf(e.item)
                    if (index >= 0) {
                        searchView.scrollToItem(index)
                    }
                }
                model.show(hostActivity, e.view, list)
                model.menuItemSelected.once(CallbackAdapter.wrap<Int?> { action ->
                    checkNotNull(action)
                    controller.handleItemAction(action, e.item as LocationListItem)
                })
            }
            // Called after the once listener is registered, so a choice list emitted synchronously
            // is not missed.
            controller.selectForLocation(e.item)
        }

        searchView.getSearchViewItemCallback().itemSwipes.add { item ->
            if (item != null) {
                controller.swipeItem(item)
            }
        }

        searchView.getSearchViewItemCallback().itemDrags.add { item ->
            if (item != null) {
                controller.dragItem(item)
            }
        }

        searchView.voiceClicks.add {
            controller.resetSearch()
        }

        // The voice button is enabled only when VoiceSupport reports voice input as available.
        searchView.setVoiceEnabled(isVoiceAvailable)

        // Moves from the helper go to controller.moveItem as from and to indices; swipes go to
        // removeItemAt.
        touchCallback = LocationItemTouchCallback()
        itemTouchHelper = ItemTouchHelper(touchCallback!!).also { helper ->
            touchCallback!!.setMoveListener { fromIndex, toIndex ->
                controller.moveItem(fromIndex, toIndex)
            }

            touchCallback!!.setSwipeListener { position ->
                val items = controller.locationItems.value as List<ListItem>

                Logger.log(logTag, "onItemSwipe: list items=${controller.locationItems.value}")

                // A position past the end means the view and the controller disagree, e.g.
                // position 5 against 5 items (last index 4); the search state and both counts are
                // recorded as crash keys, and removeItemAt still runs.
                if (position > items.size - 1) {
                    CrashReporter.setIntKey(
                        "searchState",
                        controller.searchState.value as Int
                    )
                    CrashReporter.setIntKey("searchViewItemsCount", searchView.getItemCount())
                    CrashReporter.setIntKey(
                        "listItemCount",
                        (controller.locationItems.value as List<ListItem>).size
                    )
                }
                controller.removeItemAt(position)
            }

            searchView.attachHelper(helper)
        }
    }

    /**
     * Each controller observable feeds one search view call, and most skip null values; the delete
     * listener routes into showSnackbar.
     */
    private fun subscribeToController() {
        // Stores the fragment's current voiceEnabled, not the emitted value.
        controller.keyboardVisible.observe {
            HudPrefs.setKeyboardVisible(voiceEnabled)
        }

        controller.locationItems.observe { items ->
            if (items != null) {
                searchView.showItems(items)
            }
        }

        controller.insertItemIndex.observe { index ->
            if (index != null) {
                searchView.insertItem(index)
            }
        }

        controller.scrollToIndex.observe { index ->
            if (index != null) {
                scrollTo(index)
            }
        }

        controller.removeItemIndex.observe { index ->
            if (index != null) {
                searchView.removeItem(index)
            }
        }

        // Index pairs are passed in order: element 0, then element 1.
        controller.moveItemIndices.observe { indices ->
            if (indices != null) {
                searchView.moveItem(indices[0], indices[1])
            }
        }

        controller.swapItemIndices.observe { indices ->
            if (indices != null) {
                searchView.swapItems(indices[0], indices[1])
            }
        }

        controller.searchState.observe { state ->
            if (state != null) {
                searchView.setState(state)
            }
        }

        controller.searchText.observe { text ->
            if (text != null) {
                searchView.showNoResults(text)
            }
        }

        // Resets the view to state 0 even when the list is null, then shows a copy made with
        // toList.
        controller.itemsList.observe { items ->
            searchView.setState(0)
            if (items != null) {
                searchView.showItems(items.toList())
            }
        }

        // Passed through as is, null included.
        controller.errorText.observe { text ->
            searchView.showError(text)
        }

        controller.hintText.observe { text ->
            searchView.showHint(text)
        }

        controller.clearQueryEvents.observe {
            searchView.clearQuery()
        }

        controller.requestKeyboard.observe {
            searchView.showKeyboard()
        }

        controller.hiddenKeyboard.observe { searchView.hideKeyboard(true) }

        controller.activityRequests.observe { e ->
            if (e != null) {
                handleEvent(e)
            }
        }

        controller.locationDenied.observe {
            showLocationDeniedDialog()
        }

        controller.queryText.observe { text ->
            if (text != null) {
                searchView.setText(text)
            }
        }

        // Every delete reported by the controller shows an undo snackbar for that index and item.
        controller.setDeleteListener { index, item ->
            showSnackbar(index, item)
        }
    }
}
