/*
 * Keeps the state of the location properties screen in LiveValue fields that the view observes,
 * and turns the view's clicks into changes on the location manager or on the LocationInfo of the
 * shown location. onViewCreated reads the arguments, and update() then recomputes every state
 * field from the manager and the info. Most actions change the model, call apply() and refresh all
 * or part of the state. One-shot requests (open an activity, a toast, a permission, dialogs, the
 * result) are LiveValues too, set once to fire their observers. onBackPressed applies and saves
 * the manager and publishes the flags gathered during the session; onDestroyView drops all
 * observers.
 */
package yo.host.ui.location.properties

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.landscape.region.LandscapeUrls
import rs.lib.mp.Logger
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.Host
import yo.host.location.CurrentLocationResolver
import yo.host.ui.landscape.menu.action.ActivityRequest
import yo.host.ui.landscape.menu.action.PermissionRequestEvent
import yo.host.ui.landscape.permission.PermissionChecker
import yo.host.ui.location.organizer.LiveValue
import yo.lib.model.repository.YoRepository
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.season.SeasonMap

/**
 * A short message for a toast; duration is 0 for short, 1 for long.
 */
class ToastMessage(val message: String, val duration: Int)

/**
 * State and actions of the location properties screen: the title, the home section ("use
 * current location"), rename, set as home, the landscape of the location, the season override,
 * and the weather section. Back ends the screen with a [LocationPropertiesResult].
 *
 * Arguments (the LocationPropertiesActivity extras): "extra_location_id" (may be "#home") and
 * "extra_is_home".
 */
class LocationPropertiesViewModel : ViewModel() {
    /**
     * Screen state; every assignment dispatches to the observers even when the value is unchanged,
     * so the view redraws on each update().
     */
    val title = LiveValue<String?>(null)
    val homeSectionState = LiveValue<HomeSectionState?>(null)
    val menuState = LiveValue<LocationPropertiesMenuState?>(null)
    val currentLandscapeName = LiveValue<String?>(null)
    val overrideSeasonState = LiveValue<LandscapeSeasonState?>(null)
    val weatherPropertiesVisibility = LiveValue(false)
    val locationIdSectionValue = LiveValue<String?>(null)
    /**
     * Event channels: the view acts on each dispatch, and this class never reads the stored values
     * back.
     */
    val onActivityOpen = LiveValue<ActivityRequest?>(null)
    val onShowToast = LiveValue<ToastMessage?>(null)
    val onPermissionRequested = LiveValue<PermissionRequestEvent?>(null)
    val onShowPermissionBlockedDialog = LiveValue<Any?>(null)
    val onResult = LiveValue<LocationPropertiesResult?>(null)
    val onShowRenamedDialogWithValue = LiveValue<String?>(null)
    val onShowSeasonListDialog = LiveValue<Int?>(null)
    val onShowSeasonOverrideConfirmationDialog = LiveValue<String?>(null)

    /**
     * The location the screen shows, as given ("#home" for the home location).
     */
    var locationId: String = ""
        private set

    /**
     * True when the arguments flag it or when the id is "#home"; set only in onViewCreated.
     */
    private var isHome = false
    /**
     * Given by the view through setPermissionApi; while it is null, the location permission counts
     * as not granted.
     */
    private var permissionApi: PermissionChecker? = null
    /**
     * Set by the home and rename actions and reported in the result on back; nothing here sets
     * them false again.
     */
    private var homeLocationChanged = false
    private var locationRenamed = false
    /**
     * Name the landscape screen sent back with its last pick; landscapeName falls back to it when
     * no manifest is loaded.
     */
    private var pickedLandscapeName: String? = null

    /**
     * Read from the host on each access rather than kept.
     */
    private val manager: LocationManager
        get() = Host.getInstance().model.locationManager

    /**
     * Looked up anew on each access after resolveId, so "#home" maps to whatever the manager
     * resolves it to now, and after a home change the same locationId can give another info; it
     * may be null.
     */
    private val info: LocationInfo?
        get() = LocationInfoCollection.findInfo(manager.resolveId(locationId))

    fun setPermissionApi(api: PermissionChecker) {
        permissionApi = api
    }

    fun onViewCreated(args: Bundle) {
        // A missing id falls back to "#home".
        locationId = args.getString(LocationPropertiesActivity.EXTRA_LOCATION_ID) ?: HOME_ID
        isHome = args.getBoolean(LocationPropertiesActivity.EXTRA_IS_HOME) || locationId == HOME_ID
        Logger.log(LOG_TAG, "onViewCreated: locationId=$locationId, isHome=$isHome")
        update()
    }

    private fun update() {
        // Read once so that every field below sees the same info.
        val info = info
        val name = info?.getName()
        // The home screen is titled "Home" whatever the location's name is.
        title.value = if (isHome) ErrorStrings.get("Home") else name
        updateHomeSection()
        // Rename needs a location and is hidden for the home while it follows the current
        // location. Set as Home needs a non-home id that does not resolve to fixedHomeId, e.g. a
        // city that is already the fixed home gets false.
        menuState.value = LocationPropertiesMenuState(info != null && !(isHome && manager.isGeoLocationEnabled), !isHome && manager.resolveId(locationId) != manager.fixedHomeId)
        currentLandscapeName.value = landscapeName()
        updateSeasonState()
        weatherPropertiesVisibility.value = info != null
        locationIdSectionValue.value = info?.id
    }

    /**
     * The landscape's name from its manifest, as the organizer's rows show it; for a server landscape not loaded yet,
     * the name the organizer gave when it was picked, or its Nearby or showcase entry's; its id where none is known.
     */
    private fun landscapeName(): String {
        // No location or no landscape id shows "Default".
        val id = info?.landscapeId ?: return ErrorStrings.get("Default")
        return LandscapeInfoCollection.get(id)?.takeIf { it.hasManifest }?.manifest?.name?.let { ErrorStrings.get(it) }
            ?: pickedLandscapeName ?: serverLandscapeName(id) ?: id
    }

    /**
     * Compares each candidate's web url, built from its short id, with the landscape id: first the
     * location's server landscapes, then the landscapes of every showcase group; null when none
     * matches.
     */
    private fun serverLandscapeName(id: String): String? =
        info?.serverInfo?.getLandscapes()?.find { LandscapeUrls.getLandscapeWebUrl(it.shortId) == id }?.displayName
            ?: YoRepository.showcaseRepository.showcaseModel.groups.flatMap { it.serverModel.landscapes }
                .find { LandscapeUrls.getLandscapeWebUrl(it.id.toString()) == id }?.name

    private fun updateHomeSection() {
        if (!isHome) {
            // A non-home location still publishes a hidden state, so the view can hide the
            // section.
            homeSectionState.value = HomeSectionState().apply { setVisible(false) }
            return
        }
        val state = HomeSectionState()
        state.setVisible(true)
        state.setIconResId(R.drawable.ic_home_grey600_24dp)
        state.setUsingCurrentLocation(manager.isGeoLocationEnabled)
        state.setName(info?.getName() ?: "?")
        homeSectionState.value = state
    }

    /**
     * With no override, the row is disabled and shows the name of the first season id.
     */
    private fun updateSeasonState() {
        val state = LandscapeSeasonState()
        val seasonId = info?.getSeasonId()
        state.setVisible(info != null)
        state.setEnabled(seasonId != null)
        state.setSeasonName(ErrorStrings.get(SeasonMap.seasonNames[seasonId ?: SeasonMap.seasonIds[0]] ?: ""))
        overrideSeasonState.value = state
    }

    fun onBackPressed() {
        // Pending changes are applied and saved before the result goes out.
        manager.apply()
        manager.save()
        val result = LocationPropertiesResult()
        result.setLocationId(locationId)
        result.setHomeLocationChanged(homeLocationChanged)
        result.setLocationRenamed(locationRenamed)
        onResult.value = result
    }

    fun onDestroyView() {
        Logger.log(LOG_TAG, "onDestroyView")
        // The view's observers go with it (the view model outlives a rotation; the next view observes anew).
        listOf(title, homeSectionState, menuState, currentLandscapeName, overrideSeasonState, weatherPropertiesVisibility,
            locationIdSectionValue, onActivityOpen, onShowToast, onPermissionRequested, onShowPermissionBlockedDialog, onResult,
            onShowRenamedDialogWithValue, onShowSeasonListDialog, onShowSeasonOverrideConfirmationDialog).forEach { it.removeAll() }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == REQUEST_LANDSCAPE && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("selectedLandscapeId")?.let { id -> info?.let { it.setLandscape(id); it.apply() } }
            // Taken even when no id came back, and replaces any earlier pick, with null when the
            // extra is absent.
            pickedLandscapeName = data?.getStringExtra("extra_landscape_name")
            currentLandscapeName.value = landscapeName()
        }
    }

    fun onRenameClick() {
        // The dialog starts from the current name, or empty when there is none.
        onShowRenamedDialogWithValue.value = info?.getName() ?: ""
    }

    fun onRenameConfirmed(value: String) {
        // Without a location, the confirmation does nothing.
        val info = info ?: return
        info.setName(value)
        info.apply()
        locationRenamed = true
        update()
    }

    fun onMakeHomeClick() {
        // An id that does not resolve leaves everything unchanged.
        val resolvedId = manager.resolveId(locationId) ?: return
        // Fixing the home on this location also turns off following the current location.
        manager.fixedHomeId = resolvedId
        manager.isGeoLocationEnabled = false
        manager.apply()
        homeLocationChanged = true
        onShowToast.value = ToastMessage(ErrorStrings.get("Home location changed"), 0)
        update()
    }

    /**
     * The home's "use current location" switch. Turning it on needs the location permission:
     * when it is missing the permission is asked for (or, when Android won't ask any more, a
     * dialog points to the system settings) and the switch goes back off.
     */
    fun onUseCurrentLocationChange(value: Boolean) {
        // Asking to turn it on without the permission ends here: the manager is not touched, and
        // the home section is republished from it, so the switch shows off again.
        if (value && !isLocationGranted()) {
            val api = permissionApi
            // A repeat attempt after an earlier request, with no rationale to show, gets the
            // blocked dialog; the first attempt, or any attempt without a permission API, asks.
            if (api != null && !api.shouldShowRationale(Manifest.permission.ACCESS_FINE_LOCATION) && wasPermissionAsked) {
                onShowPermissionBlockedDialog.value = null
            } else {
                wasPermissionAsked = true
                // Both fine and coarse are asked; either one counts as granted.
                val event = PermissionRequestEvent(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                event.requestCode = REQUEST_LOCATION_PERMISSION
                event.title = ErrorStrings.get("Use current location")
                event.message = ErrorStrings.get("The app needs location access to show the weather at your current location.")
                onPermissionRequested.value = event
            }
            updateHomeSection()
            return
        }
        // Turning it off needs no permission; turning it on also starts resolving the current
        // location.
        manager.isGeoLocationEnabled = value
        manager.apply()
        if (value) {
            CurrentLocationResolver.resolve()
        }
        homeLocationChanged = true
        update()
    }

    /**
     * Lives only as long as this view model, so a new screen asks again before it shows the
     * blocked dialog.
     */
    private var wasPermissionAsked = false

    private fun isLocationGranted(): Boolean {
        val api = permissionApi ?: return false
        return api.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || api.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun onLandscapeClick() {
        val extras = Bundle()
        extras.putString(LocationPropertiesActivity.EXTRA_LOCATION_ID, locationId)
        // The landscape screen gets both the id as given and its resolved form.
        extras.putString("resolvedLocationId", manager.resolveId(locationId))
        onActivityOpen.value = ActivityRequest(REQUEST_LANDSCAPE, extras)
    }

    fun onOverrideSeasonClick() {
        showSeasonList()
    }

    fun onSeasonNameClick() {
        showSeasonList()
    }

    private fun showSeasonList() {
        val seasonId = info?.getSeasonId()
        // The row to check in the dialog: 0 with no override, and also for an unknown id, since
        // indexOf gives -1 and is raised to 0.
        val index = if (seasonId == null) 0 else SeasonMap.seasonIds.indexOf(seasonId).coerceAtLeast(0)
        onShowSeasonListDialog.value = index
    }

    fun onOverrideSeasonChanged(value: Boolean) {
        val info = info ?: return
        // Turning the override on only asks for confirmation, after which
        // onSeasonOverrideConfirmed opens the list; only turning it off changes the location here.
        if (value) {
            onShowSeasonOverrideConfirmationDialog.value = info.getName() ?: ""
            return
        }
        info.setSeasonId(null)
        info.apply()
        updateSeasonState()
    }

    fun onSeasonOverrideConfirmed() {
        showSeasonList()
    }

    /**
     * index must be a valid position in SeasonMap.seasonIds, the order showSeasonList indexes.
     */
    fun onSeasonSelected(index: Int) {
        val info = info ?: return
        info.setSeasonId(SeasonMap.seasonIds[index])
        info.apply()
        updateSeasonState()
    }

    companion object {
        private const val LOG_TAG = "LocationPropertiesViewModel"
        private const val HOME_ID = "#home"

        /** Opens the system location settings. */
        const val REQUEST_LOCATION_SETTINGS = 11

        /** Opens the landscape organizer for this location. */
        const val REQUEST_LANDSCAPE = 12

        /**
         * Carried by the permission event so that the answer can be matched to this request.
         */
        const val REQUEST_LOCATION_PERMISSION = 22
    }
}
