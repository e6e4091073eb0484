/*
 * Keeps a working list, items, that it rebuilds from LocationManager and LocationInfoCollection
 * and publishes through LiveValue fields, while user outcomes go out through EventFlow signals.
 * The view must call onViewReady first: it creates the weather loader and the minute ticker that
 * later update weather and local times in place, and release disposes them. Searches run on one
 * shared background thread and post back to the main looper, where a generation counter drops
 * stale answers. Picking a search result downloads its location info before finishing, and
 * deleting, moving or restoring rows writes the new order back to the manager's recent list.
 */
package yo.host.ui.location.organizer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import rs.lib.mp.Logger
import rs.lib.mp.event.EventFlow
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.task.Task2
import yo.app.R
import yo.host.Host
import yo.host.location.CurrentLocationResolver
import yo.app.PageSwitcher
import yo.app.PermissionCallback
import android.content.Intent
import yo.host.ui.landscape.menu.action.ActivityRequest
import yo.host.ui.landscape.menu.action.ErrorMessage
import yo.host.ui.landscape.menu.action.PermissionRequestEvent
import yo.host.ui.landscape.permission.PermissionChecker
import rs.lib.mp.time.Clock
import rs.lib.mp.time.TimeFormatter
import yo.host.ui.location.organizer.time.TimeTicker
import yo.host.ui.location.organizer.view.ListItem
import yo.host.ui.location.organizer.view.LocationItem
import yo.host.ui.location.organizer.weather.WeatherLoadController
import yo.lib.mp.model.location.GeoLocation
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import java.io.IOException
import java.util.concurrent.Executors

/**
 * The location organizer's state and logic behind LocationSearchFragment: the list of the user's
 * locations (home first, then the recent locations of LocationManager), the server search, the
 * item actions (change, delete, properties, set as home), reordering with undo-able deletion, and
 * the current-location choice. The screen ends through [onFinish] with the [LocationSelection].
 *
 * Search states, as the search view shows them: 0 collapsed (the list), 1 searching, 2 error,
 * 3 no results, 4 expanded (choosing the home location), 5 search results shown.
 */
class CategoryItemsViewModel {
    /**
     * Dispatched by finish() before onClose; LocationPickerActivity turns a selection with neither
     * id nor home into RESULT_CANCELED.
     */
    @JvmField
    val onFinish = EventFlow<LocationSelection>()

    /** The organizer wants to be hidden; the value says whether with an animation. */
    @JvmField
    val onClose = EventFlow<Boolean>()

    /** The organizer wants to be shown again from scratch (its home changed elsewhere). */
    @JvmField
    val onRestart = EventFlow<Any?>()

    /** The organizer's view is up (the host pauses the landscape behind it). */
    @JvmField
    val onOpen = EventFlow<Any?>()

    /** The organizer's view is gone. */
    @JvmField
    val onClosed = EventFlow<Any?>()

    /**
     * Screens the host opens for the organizer: [REQUEST_PROPERTIES] (LocationPropertiesActivity
     * with the location extras).
     */
    @JvmField
    val onActivityRequest = EventFlow<ActivityRequest>()

    /** The location permission is needed for "use current location". */
    @JvmField
    val onPermissionRequest = EventFlow<PermissionRequestEvent>()

    @JvmField
    val onErrorMessage = EventFlow<ErrorMessage>()

    /**
     * Holds the very items list, not a copy, so each assignment hands out the same object that
     * later changes in place.
     */
    val locationItems = LiveValue<List<ListItem>>(emptyList())
    /**
     * Only the search results; the saved-locations list stays in locationItems.
     */
    val itemsList = LiveValue<List<ListItem>?>(null)
    val searchState = LiveValue(STATE_COLLAPSED)
    /**
     * Single-row changes for the list view; removeItemIndex is used only when no delete listener
     * is set.
     */
    val insertItemIndex = LiveValue<Int?>(null)
    val removeItemIndex = LiveValue<Int?>(null)
    val scrollToIndex = LiveValue<Int?>(null)
    val moveItemIndices = LiveValue<IntArray?>(null)
    val swapItemIndices = LiveValue<IntArray?>(null)
    val searchText = LiveValue<String?>(null)
    val errorText = LiveValue<String?>(null)
    val hintText = LiveValue<String?>(null)
    val queryText = LiveValue<String?>(null)
    val keyboardVisible = LiveValue(false)
    /**
     * For these four, only the assignment matters; the value written is always null.
     */
    val clearQueryEvents = LiveValue<Any?>(null)
    val requestKeyboard = LiveValue<Any?>(null)
    val hiddenKeyboard = LiveValue<Any?>(null)
    val locationDenied = LiveValue<Any?>(null)
    val activityRequests = LiveValue<ActivityRequest?>(null)

    /**
     * The item actions offered for a pressed item, as indexes for LocationMenuController: 0 change,
     * 1 delete, 2 properties, 3 set as home.
     */
    val choiceEvents = EventFlow<List<Int>>()

    /**
     * With no checker set, the permission never counts as granted and no request is made.
     */
    private var permissionChecker: PermissionChecker? = null
    /**
     * When set, a removed row goes to this listener (position and item) instead of to
     * removeItemIndex, so it can be put back with restoreItem.
     */
    private var deleteListener: ((Int, LocationItem) -> Unit)? = null
    /**
     * When true, the downloaded location becomes home and the selection also gets defaultLandscape
     * set.
     */
    private var initialHomeSearch = false
    private var pickerMode = false
    private var voiceEnabled = false
    private var homeSearch = false
    private var query = ""
    /**
     * Raised by every start and cancel; a search answer is used only if the number it captured is
     * still current.
     */
    private var searchGeneration = 0
    /**
     * At most one search-result download at a time; while it is non-null, other picks are ignored.
     */
    private var downloadTask: LocationInfoDownloadTask? = null
    private var weatherController: WeatherLoadController? = null
    private var timeTicker: TimeTicker? = null
    /**
     * Stops finish() from running again while its own dispatches are in progress.
     */
    private var finished = false
    /**
     * The system prompt is asked for at most once per view model; later taps without permission
     * only signal locationDenied.
     */
    private var permissionAsked = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looked up on Host at each use rather than kept.
     */
    private val manager: LocationManager
        get() = Host.getInstance().model.locationManager

    /**
     * Index 0 is the home row when one is shown; the rest are recent locations in order.
     */
    private val items: MutableList<ListItem> = ArrayList()

    fun setPermissionChecker(checker: PermissionChecker) {
        permissionChecker = checker
    }

    fun setInitialHomeSearch(value: Boolean) {
        initialHomeSearch = value
    }

    fun isInitialHomeSearch(): Boolean = initialHomeSearch

    /**
     * Re-reads the list, e.g. after the host's settings screens changed locations.
     */
    fun refresh() {
        rebuildItems()
    }

    /**
     * The location properties screen closed: a new home or a deleted location rebuilds the whole
     * organizer; anything else (a rename) redraws the list.
     */
    fun onLocationPropertiesResult(data: Intent) {
        // Both flags come from the properties screen's result extras; either one means the list
        // alone is no longer enough.
        val homeChanged = data.getBooleanExtra("exta_location_changed", false)
        val deleted = data.getBooleanExtra("isDeleted", false)
        if (homeChanged || deleted) {
            onRestart.dispatch(null)
            return
        }
        rebuildItems()
    }

    /**
     * A screen opened for the organizer returned; the list is read again.
     */
    fun onPageResult(result: PageSwitcher.Result) {
        Logger.log(LOG_TAG, "onPageResult: requestCode=${result.requestCode}, resultCode=${result.resultCode}")
        rebuildItems()
    }

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setVoiceEnabled(value: Boolean) {
        voiceEnabled = value
        // The keyboard starts shown only when voice is enabled.
        keyboardVisible.value = value
    }

    fun setDeleteListener(listener: (Int, LocationItem) -> Unit) {
        deleteListener = listener
    }

    /**
     * The weather controller and ticker are created before rebuildItems so new rows get cached
     * weather and times, and the loadWeather call at its end has a controller. A query brought
     * back by restoreState is searched again.
     */
    fun onViewReady() {
        Logger.log(LOG_TAG, "onViewReady: initialHomeSearch=$initialHomeSearch, pickerMode=$pickerMode")
        val controller = WeatherLoadController()
        controller.updatedLocations.add { id -> if (id != null) onWeatherUpdated(id) }
        weatherController = controller
        val ticker = TimeTicker()
        ticker.tickSignal.add { onTimeTick() }
        ticker.start()
        timeTicker = ticker
        if (initialHomeSearch) {
            startHomeSearch()
            hintText.value = ErrorStrings.get("Find your home location")
        }
        rebuildItems()
        onOpen.dispatch(null)
        val restored = query
        if (restored.isNotEmpty()) {
            queryText.value = restored
            startSearch(restored)
        }
    }

    fun onResume() {
        // Failed or outdated results are reset first, since loadWeather skips any id that
        // hasFailedWeather reports.
        weatherController?.resetFailedOrOutdatedResults()
        loadWeather()
    }

    fun onOrientationChanged(orientation: Int) {
        Logger.log(LOG_TAG, "onOrientationChanged: $orientation")
    }

    fun onViewDestroyed() {
        // Raising the generation drops any search answer still on its way; the download is
        // cancelled too.
        cancelSearch()
        downloadTask?.cancel()
        downloadTask = null
    }

    fun release() {
        // Listeners are removed, so the screen that added them is no longer held after the
        // organizer closes.
        onClosed.dispatch(null)
        weatherController?.dispose()
        weatherController = null
        timeTicker?.stop()
        timeTicker = null
        onFinish.removeAll()
        choiceEvents.removeAll()
    }

    fun saveState(outState: Bundle) {
        // Only the query and the home-search flag are saved; the list itself is read again from
        // the manager.
        outState.putString(KEY_QUERY, query)
        outState.putBoolean(KEY_HOME_SEARCH, homeSearch)
    }

    fun restoreState(state: Bundle) {
        query = state.getString(KEY_QUERY) ?: ""
        homeSearch = state.getBoolean(KEY_HOME_SEARCH)
        // A restored home search shows the expanded search view instead of the list.
        if (homeSearch) {
            searchState.value = STATE_EXPANDED
        }
    }

    // ---------------------------------------------------------------- list

    private fun rebuildItems() {
        items.clear()
        // Outside picker mode the home row is always shown; in picker mode only when a fixed home
        // exists, as there is nothing to pick otherwise.
        if (!pickerMode || manager.fixedHomeId != null) {
            items.add(createHomeItem())
        }
        val homeId = manager.fixedHomeId
        for (id in manager.ids) {
            // The fixed home already has the home row, so it is not listed twice.
            if (id == homeId) continue
            // Ids with no loaded info are left out.
            val info = LocationInfoCollection.findInfo(id) ?: continue
            val item = LocationItem(id)
            item.title = info.getName() ?: id
            item.isVisible = true
            item.isPinned = true
            item.isCurrent = !pickerMode
            item.isDeletable = true
            // May be null when no weather is cached; loadWeather, called at the end, fetches
            // weather for each row whose options are null.
            item.options = weatherController?.buildWeather(id)
            item.iconName = formatLocalTime(id)
            items.add(item)
        }
        locationItems.value = items
        loadWeather()
    }

    private fun createHomeItem(): LocationItem {
        val homeId = manager.fixedHomeId
        val item = LocationItem(HOME_ID)
        item.isHome = true
        item.isExpanded = true
        item.isCurrent = !pickerMode
        // The home row carries two drawable resource ids and the current-location button's label
        // in these fields.
        item.sortIndex = R.drawable.ic_home_grey600_24dp
        item.rank = R.drawable.ic_map_grey600_24dp
        item.timeZoneId = ErrorStrings.get("Use current location")
        val name = if (homeId != null) LocationInfoCollection.findInfo(homeId)?.getName() else null
        item.title = ErrorStrings.get("Home")
        // Geolocation takes precedence: with it on, the subtitle says "Current location" even if a
        // fixed home has a name.
        item.subtitle = when {
            manager.isGeoLocationEnabled -> ErrorStrings.get("Current location")
            name != null -> name
            else -> null
        }
        if (homeId != null) {
            item.options = weatherController?.buildWeather(homeId)
            item.iconName = formatLocalTime(homeId)
        }
        return item
    }

    private fun loadWeather() {
        val controller = weatherController ?: return
        for (item in items) {
            if (item !is LocationItem) continue
            val id = weatherLocationIdOf(item) ?: continue
            // isEnabled marks a row whose weather is loading; onWeatherUpdated clears it. A row
            // already loading or already failed is not requested again.
            if (item.options == null && !controller.isLoading(id) && !controller.hasFailedWeather(id)) {
                item.isEnabled = true
                controller.loadWeather(id)
            }
        }
    }

    private fun weatherLocationIdOf(item: LocationItem): String? {
        // The home row's weather follows the fixed home; with none it is null and the row is
        // skipped.
        return if (item.isHome) manager.fixedHomeId else item.locationId
    }

    private fun onWeatherUpdated(locationId: String) {
        val controller = weatherController ?: return
        var changed = false
        for (item in items) {
            if (item !is LocationItem) continue
            if (weatherLocationIdOf(item) != locationId) continue
            item.isEnabled = false
            item.options = controller.buildWeather(locationId)
            changed = true
        }
        // Published only while the list is shown; during a search the updated items go out with
        // the next assignment, e.g. in clearSearch.
        if (changed && searchState.value == STATE_COLLAPSED) {
            locationItems.value = items
        }
    }

    /**
     * The location's time of day now (hours and minutes), shown on its row; null when the location
     * is not known.
     */
    private fun formatLocalTime(locationId: String): String? {
        val info = LocationInfoCollection.findInfo(locationId) ?: return null
        // The location's utcOffset is added to the current clock time before formatting, so each
        // row shows its own local time.
        return TimeFormatter.getInstance().formatTime(Clock.now() + info.utcOffset, false, false)
    }

    /**
     * A new minute: every row's local time is written again.
     */
    private fun onTimeTick() {
        for (item in items) {
            if (item !is LocationItem) continue
            val id = weatherLocationIdOf(item) ?: continue
            item.iconName = formatLocalTime(id)
        }
        if (searchState.value == STATE_COLLAPSED) {
            locationItems.value = items
        }
    }

    /**
     * Relies on the items' equals, so an equal but different object is found too.
     */
    private fun indexOf(item: ListItem): Int = items.indexOf(item)

    // ---------------------------------------------------------------- search

    fun onQueryChanged(text: String) {
        // Compared after trimming, so "paris " after "paris" starts no new search.
        val trimmed = text.trim()
        if (trimmed == query) return
        query = trimmed
        if (trimmed.isEmpty()) {
            cancelSearch()
            // Clearing the text during a home search goes back to the expanded state, not to the
            // list.
            searchState.value = if (homeSearch) STATE_EXPANDED else STATE_COLLAPSED
            locationItems.value = items
            return
        }
        startSearch(trimmed)
    }

    private fun startSearch(text: String) {
        // The number is captured per search: typing "pa" (generation 1) then "par" (generation 2)
        // drops the "pa" answer when it arrives, since 1 is no longer current.
        val generation = ++searchGeneration
        searchState.value = STATE_SEARCHING
        // The executor is shared by all instances and has one thread, so searches run one after
        // another.
        executor.execute {
            // Only IOException is caught; the result is either the list or the exception, passed
            // on as Any.
            val result: Any = try {
                LocationSearchClient.search(text)
            } catch (e: IOException) {
                e
            }
            mainHandler.post {
                if (generation == searchGeneration) {
                    onSearchResult(text, result)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun onSearchResult(text: String, result: Any) {
        if (result is IOException) {
            Logger.log(LOG_TAG, "search error: $result")
            errorText.value = ErrorStrings.get("Error")
            searchState.value = STATE_ERROR
            return
        }
        val results = result as List<LocationSearchClient.Result>
        if (results.isEmpty()) {
            searchText.value = ErrorStrings.format("\"{0}\" not found", text)
            searchState.value = STATE_NO_RESULTS
            return
        }
        // Rows are marked suggested so selectItem downloads them before finishing.
        val list = ArrayList<ListItem>()
        for (r in results) {
            val item = LocationItem(r.id)
            item.title = r.name
            item.isSuggested = true
            list.add(item)
        }
        itemsList.value = list
        searchState.value = STATE_SEARCH_RESULTS_SHOWN
    }

    private fun cancelSearch() {
        searchGeneration++
    }

    fun retry() {
        // Repeats the current query, e.g. from the error state; with an empty query nothing
        // happens.
        if (query.isNotEmpty()) {
            startSearch(query)
        }
    }

    fun clearSearch() {
        cancelSearch()
        query = ""
        // Also leaves the home search, so the list comes back instead of the expanded view.
        homeSearch = false
        searchState.value = STATE_COLLAPSED
        locationItems.value = items
    }

    /**
     * The voice button: a fresh query, typed from the keyboard.
     */
    fun resetSearch() {
        clearQueryEvents.value = null
        requestKeyboard.value = null
    }

    private fun startHomeSearch() {
        homeSearch = true
        searchState.value = STATE_EXPANDED
        requestKeyboard.value = null
    }

    // ---------------------------------------------------------------- selection

    fun selectItem(item: LocationItem) {
        Logger.log(LOG_TAG, "selectItem: $item")
        if (item.isSuggested) {
            downloadAndSelect(item)
            return
        }
        if (item.isHome) {
            // Home was picked: no id, marked as home and as changed.
            finish(LocationSelection(null, true, true))
            return
        }
        // Marked as changed only when it differs from the selected location.
        finish(LocationSelection(item.locationId, false, item.locationId != manager.selectedId))
    }

    private fun downloadAndSelect(item: LocationItem) {
        if (downloadTask != null) return
        item.isSelected = true
        val task = LocationInfoDownloadTask(GeoLocation(item.locationId))
        downloadTask = task
        searchState.value = STATE_SEARCHING
        task.onFinishSignal.once {
            downloadTask = null
            item.isSelected = false
            val info = task.locationInfo
            // A cancelled download only clears the busy state and the row's selection.
            if (task.isCancelled) return@once
            if (!task.isSuccess || info == null) {
                // Back to the results so another one can be picked.
                searchState.value = STATE_SEARCH_RESULTS_SHOWN
                onErrorMessage.dispatch(ErrorMessage(ErrorStrings.get("Error"), false))
                return@once
            }
            onLocationInfoReady(info.id)
        }
        task.start()
    }

    private fun onLocationInfoReady(locationId: String) {
        // Added to the recent list first, so it is listed when the organizer opens again.
        manager.addRecent(locationId)
        if (homeSearch || initialHomeSearch) {
            // A home picked from a search is a fixed home, so following the device location is
            // switched off.
            manager.fixedHomeId = locationId
            manager.isGeoLocationEnabled = false
            val selection = LocationSelection(locationId, true, true)
            selection.defaultLandscape = initialHomeSearch
            finish(selection)
            return
        }
        finish(LocationSelection(locationId, false, true))
    }

    /**
     * "Use current location" (the list's button and the home row's button): with the location
     * permission the home follows the device location; without it the screen explains how to
     * allow it.
     */
    fun requestCurrentLocation() {
        val checker = permissionChecker
        // Either fine or coarse permission is enough.
        val granted = checker != null && (checker.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || checker.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION))
        if (!granted) {
            if (checker != null && !permissionAsked) {
                permissionAsked = true
                val event = PermissionRequestEvent(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                event.requestCode = REQUEST_LOCATION_PERMISSION
                // When the user allows it, the choice goes on as if tapped again.
                event.callback = object : PermissionCallback() {
                    override fun onResult(results: IntArray) {
                        // Retried only if at least one of the two was granted; a refusal ends
                        // here.
                        if (results.contains(PackageManager.PERMISSION_GRANTED)) requestCurrentLocation()
                    }
                }
                onPermissionRequest.dispatch(event)
                return
            }
            // Already asked once, or no checker at all: the view is told the location is denied.
            locationDenied.value = null
            return
        }
        manager.isGeoLocationEnabled = true
        CurrentLocationResolver.resolve()
        // No id is passed: home now follows the device location being resolved.
        finish(LocationSelection(null, true, true))
    }

    fun openSystemLocationSettings() {
        activityRequests.value = ActivityRequest(REQUEST_LOCATION_SETTINGS, null)
    }

    private fun finish(selection: LocationSelection) {
        if (finished) return
        finished = true
        Logger.log(LOG_TAG, "finish: $selection")
        hiddenKeyboard.value = null
        onFinish.dispatch(selection)
        onClose.dispatch(true)
        // Reset right after the dispatches, so only calls made during them are blocked and a later
        // finish works again.
        finished = false
    }

    fun handleBackPressed(): Boolean {
        // Back first leaves a search or home search; only a second back, with the list shown and
        // no query, closes the organizer.
        if (searchState.value != STATE_COLLAPSED || query.isNotEmpty()) {
            clearQueryEvents.value = null
            clearSearch()
            return true
        }
        // Neither id nor home: the organizer closes without a choice.
        finish(LocationSelection(null, false, false))
        return true
    }

    fun handleOutsideTouch() {
        finish(LocationSelection(null, false, false))
    }

    // ---------------------------------------------------------------- item actions

    fun selectForLocation(item: ListItem) {
        val actions = ArrayList<Int>()
        // Items that are not LocationItem get an empty action list.
        if (item is LocationItem) {
            if (item.isHome) {
                actions.add(ACTION_CHANGE)
                // Properties for the home row need a fixed home to show.
                if (manager.fixedHomeId != null) {
                    actions.add(ACTION_PROPERTIES)
                }
            } else {
                actions.add(ACTION_DELETE)
                actions.add(ACTION_PROPERTIES)
                actions.add(ACTION_MAKE_HOME)
            }
        }
        choiceEvents.dispatch(actions)
    }

    fun handleItemAction(action: Int, item: LocationItem) {
        Logger.log(LOG_TAG, "handleItemAction: $action, $item")
        when (action) {
            ACTION_CHANGE -> startHomeSearch()
            ACTION_DELETE -> swipeItem(item)
            ACTION_PROPERTIES -> {
                val extras = Bundle()
                extras.putString("extra_location_id", weatherLocationIdOf(item))
                extras.putBoolean("extra_is_home", item.isHome)
                onActivityRequest.dispatch(ActivityRequest(REQUEST_PROPERTIES, extras))
            }
            ACTION_MAKE_HOME -> {
                manager.fixedHomeId = item.locationId
                manager.isGeoLocationEnabled = false
                // The new home is applied at once and the list rebuilt, so that location moves
                // into the home row.
                manager.apply()
                rebuildItems()
            }
        }
    }

    /**
     * The delete icon of an item; the same as swiping it away.
     */
    fun swipeItem(item: ListItem) {
        val index = indexOf(item)
        if (index >= 0) {
            removeItemAt(index)
        }
    }

    /**
     * The home row's "use current location" button.
     */
    fun dragItem(item: ListItem) {
        if (item is LocationItem && item.isHome) {
            requestCurrentLocation()
        }
    }

    fun removeItemAt(position: Int) {
        // Out-of-range positions and non-location rows are ignored; the home row can never be
        // removed.
        val item = items.getOrNull(position) as? LocationItem ?: return
        if (item.isHome) return
        items.removeAt(position)
        // The removal reaches the manager at once; restoreItem brings the location back through
        // saveOrder.
        manager.removeRecent(item.locationId)
        manager.apply()
        weatherController?.removeWeather(item.locationId)
        val listener = deleteListener
        if (listener != null) {
            listener(position, item)
        } else {
            removeItemIndex.value = position
        }
    }

    fun restoreItem(index: Int, item: LocationItem) {
        // Clamped to the list: with 3 items, index 7 becomes 3 and the item goes at the end.
        val position = index.coerceIn(0, items.size)
        items.add(position, item)
        saveOrder()
        insertItemIndex.value = position
        scrollToIndex.value = position
    }

    fun moveItem(from: Int, to: Int) {
        if (from == to) return
        val moving = items.getOrNull(from) as? LocationItem ?: return
        val target = items.getOrNull(to) as? LocationItem ?: return
        // Moves to or from the home row are refused, so home stays first.
        if (moving.isHome || target.isHome) return
        items.removeAt(from)
        items.add(to, moving)
        saveOrder()
        moveItemIndices.value = intArrayOf(from, to)
    }

    /**
     * Makes the recent locations follow the list: adding each again, from the last to the first,
     * leaves them newest first in list order.
     */
    private fun saveOrder() {
        // Walking from the end: for rows A, B, C it adds C, B, then A, so A ends up newest.
        for (i in items.indices.reversed()) {
            val item = items[i] as? LocationItem ?: continue
            if (item.isHome) continue
            manager.addRecent(item.locationId)
        }
        manager.apply()
        // Applied and then saved, so the new order is both in use and stored.
        manager.save()
    }

    companion object {
        private const val LOG_TAG = "CategoryItemsViewModel"
        private const val HOME_ID = "#home"
        private const val KEY_QUERY = "query"
        private const val KEY_HOME_SEARCH = "homeSearch"

        const val STATE_COLLAPSED = 0
        const val STATE_SEARCHING = 1
        const val STATE_ERROR = 2
        const val STATE_NO_RESULTS = 3
        const val STATE_EXPANDED = 4
        const val STATE_SEARCH_RESULTS_SHOWN = 5

        const val ACTION_CHANGE = 0
        const val ACTION_DELETE = 1
        const val ACTION_PROPERTIES = 2
        const val ACTION_MAKE_HOME = 3

        /** Opens the system location settings (LocationSearchFragment handles it itself). */
        const val REQUEST_LOCATION_SETTINGS = 11
        /** Opens LocationPropertiesActivity (the host handles it). */
        const val REQUEST_PROPERTIES = 9
        /**
         * Request code of the location permission request made by requestCurrentLocation.
         */
        const val REQUEST_LOCATION_PERMISSION = 22

        /**
         * One named daemon thread serves every instance's searches.
         */
        private val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "LocationSearch").apply { isDaemon = true }
        }
    }
}
