/*
 * Shows and edits the properties of one location as a screen driven by
 * LocationPropertiesViewModel. The view model is fetched in onCreate, its observable streams are
 * bound to view updates in doCreateView, and it receives the fragment arguments in onViewCreated,
 * so that order must hold. User actions from menu items, switches, clicks and dialog choices are
 * forwarded to the view model. It answers through events that this fragment turns into toasts,
 * dialogs, permission requests, activity launches or a final result intent. Every update method
 * reads rootView, which is only set once doCreateView runs.
 */
package yo.host.ui.location.properties

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import java.util.Locale
import rs.lib.mp.Logger
import lib.android.ui.toast.DurationMapper
import lib.android.system.settings.LocationSettingsNavigator
import lib.android.ui.view.util.ViewVisibilityUtils
import n.e.host.HostFragment
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.Flags
import yo.app.PermissionUiController
import yo.app.R
import yo.host.rename.RenameLocationDialog
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.menu.action.ActivityRequest
import yo.host.ui.landscape.menu.action.PermissionRequestEvent
import yo.host.ui.landscape.permission.ActivityPermissionChecker
import yo.host.ui.weather.WeatherPropertiesFragment
import yo.lib.android.view.YoSwitch
import yo.lib.mp.model.location.LocationIdUtils
import yo.lib.mp.model.location.season.SeasonMap

class LocationPropertiesFragment : HostFragment() {
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Built with the fragment itself. Requests go out through it, and their results come back to
     * it in onRequestPermissionsResult, matched by request code.
     */
    private val permissionUiController = PermissionUiController(this)
    /**
     * Holds the rename dialog while it is showing, so onStop can close it. The dialog's onDismiss
     * callback sets it back to null.
     */
    private var renameDialog: AlertDialog? = null

    init {
        setLogTag("LocationPropertiesFragment")
    }

    /**
     * The press is always consumed here, and the view model decides what happens next. The toolbar
     * navigation icon goes through this same path.
     */
    override fun doBackPressed(): Boolean {
        viewModel.onBackPressed()
        return true
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.location_properties_layout, container, false) as ViewGroup
        // The cast assumes the host activity is an AppCompatActivity and throws otherwise.
        val activity = this.activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { doBackPressed() }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each observer links one view model stream to one UI reaction. The event streams guard
        // with let, so null values are ignored. Some observers, such as homeSectionState,
        // menuState and weatherPropertiesVisibility, ignore the delivered value and re-read the
        // stream's value property in their handler.
        viewModel.title.observe {
            setTitle(it)
        }
        viewModel.homeSectionState.observe {
            updateHomeSection()
        }
        viewModel.onActivityOpen.observe {
            it?.let { onActivityOpen(it) }
        }
        viewModel.onShowToast.observe {
            it?.let {
                Toast.makeText(activity, it.message, DurationMapper.toToastLength(it.duration)).show()
            }
        }
        viewModel.onPermissionRequested.observe {
            it?.let { onPermissionRequested(it) }
        }
        viewModel.onShowPermissionBlockedDialog.observe {
            showGeoLocationPermissionBlockedDialog()
        }
        viewModel.onResult.observe {
            it?.let { onResult(it) }
        }
        viewModel.menuState.observe {
            invalidateOptionsMenu()
        }
        viewModel.onShowRenamedDialogWithValue.observe {
            it?.let { showRenameDialog(it) }
        }
        viewModel.currentLandscapeName.observe {
            it?.let { updateLandscapeName(it) }
        }
        viewModel.overrideSeasonState.observe {
            it?.let { updateSeasonSection(it) }
        }
        viewModel.onShowSeasonListDialog.observe {
            it?.let { showSeasonSelectionDialog(it) }
        }
        viewModel.onShowSeasonOverrideConfirmationDialog.observe {
            it?.let { showSeasonChangeConfirmationDialog(it) }
        }
        viewModel.weatherPropertiesVisibility.observe {
            updateWeatherFragment()
        }
        viewModel.locationIdSectionValue.observe {
            updateLocationIdSection(it)
        }
        return rootView
    }

    private fun onActivityOpen(request: ActivityRequest) {
        // 11 opens the location settings, 12 the landscape organizer
        when (request.actionId) {
            11 -> LocationSettingsNavigator.openLocationSettings(requireActivity())
            12 -> {
                // Opening the landscape organizer requires extras. A request without them throws
                // IllegalStateException.
                val bundle = request.extras ?: throw IllegalStateException("Required value was null.")
                openLandscapeOrganizer(bundle)
            }
        }
    }

    private fun onPermissionRequested(event: PermissionRequestEvent) {
        permissionUiController.requestPermission(event.requestCode, event.title, event.message)
    }

    /**
     * Packs the location id and the two change flags into an intent, logs the result, and finishes
     * with RESULT_OK.
     */
    private fun onResult(result: LocationPropertiesResult) {
        val intent = Intent()
        intent.putExtra("extra_location_id", result.locationId)
        intent.putExtra("exta_location_changed", result.homeLocationChanged)
        intent.putExtra("extra_location_renamed", result.locationRenamed)
        Logger.log(logTag, "onResult: $result")
        finishWithResult(Activity.RESULT_OK, intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view model sees the result first. This includes the result from the landscape
        // organizer, which is started with request code 12.
        viewModel.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment and must exist before doCreateView subscribes
        // to it. The permission checker is bound to the current activity.
        viewModel = ViewModelProviders.of(this).get(LocationPropertiesViewModel::class.java)
        viewModel.setPermissionApi(ActivityPermissionChecker(requireActivity()))
        setOptionsMenuEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared before inflating, so repeated rebuilds don't stack duplicate items.
        // Rebuilds are triggered by invalidateOptionsMenu from the menuState observer.
        menu.clear()
        // The cast throws if menuState has no value yet when the menu is built.
        val menuState = viewModel.menuState.value as LocationPropertiesMenuState
        inflater.inflate(R.menu.location_properties_menu, menu)
        val renameItem = menu.findItem(R.id.action_rename)
        renameItem.title = ErrorStrings.get("Rename")
        renameItem.isVisible = menuState.rename
        val makeHomeItem = menu.findItem(R.id.action_make_home)
        makeHomeItem.title = ErrorStrings.get("Set as Home")
        makeHomeItem.isVisible = menuState.setAsHome
    }

    override fun onDestroyView() {
        // The view model is told before the superclass tears down the view.
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true only for the two items handled here. Everything else goes to the
        // superclass.
        return when {
            item.itemId == R.id.action_make_home -> {
                viewModel.onMakeHomeClick()
                true
            }
            item.itemId == R.id.action_rename -> {
                viewModel.onRenameClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only request codes that the controller recognises are consumed here. Any other code
        // falls through to the superclass.
        if (permissionUiController.isPermissionRequestCode(requestCode)) {
            permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        // Closes any rename dialog that is still open when the fragment stops.
        renameDialog?.dismiss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The advanced section is shown only while Flags.advancedEnabled is set.
        rootView.findViewById<View>(R.id.advanced_section).visibility = if (Flags.advancedEnabled) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.advancedCaption).text = ErrorStrings.get("Advanced")

        val bundle = arguments
        // The view model is initialised only when arguments exist. Without arguments, its
        // onViewCreated is never called.
        if (bundle != null) {
            viewModel.onViewCreated(bundle)
        }
    }

    private fun openLandscapeOrganizer(bundle: Bundle) {
        val activity = requireActivity()
        val intent = Intent()
        intent.setClass(activity, LandscapeOrganizerActivity::class.java)
        intent.putExtras(bundle)
        // Request code 12 matches the actionId that led here. The result returns through
        // onActivityResult to the view model.
        startActivityForResult(intent, 12)
    }

    /**
     * Disabled views don't dispatch clicks. So while the override is off, the title and season
     * name stop calling their view model click handlers.
     */
    private fun setOverrideSeasonEnabled(value: Boolean) {
        rootView.findViewById<View>(R.id.title_season_override).isEnabled = value
        rootView.findViewById<View>(R.id.season_name).isEnabled = value
    }

    private fun showGeoLocationPermissionBlockedDialog() {
        val builder = AlertDialog.Builder(this.activity)
        // The message is two localised sentences joined by a single space.
        builder.setMessage("${ErrorStrings.get("Location access restricted for YoWindow.")} ${ErrorStrings.get("Enable location access in YoWindow system settings.")}")
        // The only button opens this app's system settings page. Back or an outside touch just
        // closes the dialog.
        builder.setPositiveButton(ErrorStrings.format("Open {0}", ErrorStrings.appName())) { _, _ ->
            startActivity(LocationSettingsNavigator.createAppSettingsIntent(requireContext()))
        }
        builder.create().show()
    }

    private fun showRenameDialog(value: String) {
        val rename = RenameLocationDialog(requireActivity())
        // Clearing the field here keeps onStop from dismissing a dialog that is already gone.
        rename.onDismiss = {
            renameDialog = null
        }
        rename.onSubmit = { value ->
            viewModel.onRenameConfirmed(value)
        }
        renameDialog = rename.createDialog(ErrorStrings.get("Rename"), ErrorStrings.get("Name"), value, 1)
        renameDialog?.show()
    }

    private fun showSeasonChangeConfirmationDialog(name: String) {
        // Locale.ROOT keeps the uppercasing independent of the device locale. For example, a
        // Turkish locale would otherwise turn i into a dotted capital I.
        val title = ErrorStrings.get("Warning").uppercase(Locale.ROOT)
        val message = ErrorStrings.format("Do you really want to override the season for {0}?", name)
        val builder = AlertDialog.Builder(this.activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { _, _ ->
            viewModel.onSeasonOverrideConfirmed()
        }
        // dialog.cancel() fires the cancel listener below. So the Cancel button, Back and an
        // outside touch all uncheck the switch.
        builder.setNegativeButton(ErrorStrings.get("Cancel")) { dialog, _ -> dialog.cancel() }
        builder.setOnCancelListener {
            // The switch listener set in updateSeasonSection is still attached, so this uncheck
            // also reports onOverrideSeasonChanged(false) to the view model.
            overrideSeason.isChecked = false
        }
        builder.create().show()
    }

    private fun showSeasonSelectionDialog(checked: Int) {
        // Labels follow SeasonMap.seasonIds order: position i maps to seasonIds[i], then to its
        // name, then to its localised text. A missing name becomes an empty string before
        // localisation. The loop reads seasonIds for every index of seasonNames, so it expects at
        // least that many ids.
        val names = Array(SeasonMap.seasonNames.size) { "" }
        for (i in names.indices) {
            names[i] = SeasonMap.seasonNames[SeasonMap.seasonIds[i]] ?: ""
            names[i] = ErrorStrings.get(names[i])
        }
        val builder = AlertDialog.Builder(this.activity)
        builder.setTitle(ErrorStrings.get("Override current season"))
        // checked preselects a row. which is the tapped position in the same seasonIds order, and
        // that position is what the view model receives.
        builder.setSingleChoiceItems(names, checked)
        { dialog, which ->
            dialog.dismiss()
            viewModel.onSeasonSelected(which)
        }
        // Dismissing without a choice (Back or outside touch) unchecks the override switch, which
        // also notifies the view model through its listener.
        builder.setOnCancelListener {
            overrideSeason.isChecked = false
        }
        builder.create().show()
    }

    private fun updateHomeSection() {
        // checkNotNull throws if the state has no value when this runs.
        val state = viewModel.homeSectionState.value as HomeSectionState?
        checkNotNull(state)
        Logger.log(logTag, "updateHomeSection: $state")
        val home = rootView.findViewById<View>(R.id.home_properties)
        ViewVisibilityUtils.setVisible(home, state.isVisible)
        if (!state.isVisible) {
            return
        }
        home.findViewById<ImageView>(R.id.image_home).setImageResource(state.iconResId)

        val useCurrent = home.findViewById<YoSwitch>(R.id.use_current)
        useCurrent.text = ErrorStrings.get("Use current location")
        // The listener is detached before syncing the switch to the state, so the programmatic
        // change is not reported back as a user toggle. It is then re-attached.
        useCurrent.setOnCheckedChangeListener(null)
        useCurrent.isChecked = state.isUsingCurrentLocation
        useCurrent.setOnCheckedChangeListener { _, value ->
            viewModel.onUseCurrentLocationChange(value)
        }
        home.findViewById<TextView>(R.id.name_home).text = state.name
    }

    private fun updateLandscapeName(name: String) {
        rootView.findViewById<TextView>(R.id.landscape_title).text = ErrorStrings.get("Landscape")
        rootView.findViewById<TextView>(R.id.landscape_name).text = name
        // The click listener is replaced on every update, so only one stays active.
        rootView.findViewById<View>(R.id.landscape_property).setOnClickListener {
            viewModel.onLandscapeClick()
        }
    }

    private fun updateLocationIdSection(locationId: String?) {
        // A null id hides the whole block and skips filling it.
        val isVisible = locationId != null
        ViewVisibilityUtils.setVisible(rootView.findViewById(R.id.locationIdBlock), isVisible)
        if (!isVisible) {
            return
        }
        checkNotNull(locationId)
        rootView.findViewById<TextView>(R.id.locationIdLabel).text = ErrorStrings.get("Location ID")
        val tv = rootView.findViewById<TextView>(R.id.locationId)
        // The id is shown without its prefix, as returned by LocationIdUtils.stripIdPrefix.
        tv.text = LocationIdUtils.stripIdPrefix(locationId)
        ViewVisibilityUtils.setVisible(tv, isVisible)
    }

    private fun updateSeasonSection(state: LandscapeSeasonState) {
        // Visibility depends only on Flags.seasonOverrideEnabled. The inner views are still
        // updated while the section is hidden.
        rootView.findViewById<View>(R.id.season_override).visibility = if (Flags.seasonOverrideEnabled) View.VISIBLE else View.GONE

        val title = rootView.findViewById<TextView>(R.id.title_season_override)
        title.text = ErrorStrings.get("Override current season")
        title.setOnClickListener {
            viewModel.onOverrideSeasonClick()
        }

        val seasonName = rootView.findViewById<TextView>(R.id.season_name)
        seasonName.setOnClickListener {
            viewModel.onSeasonNameClick()
        }
        seasonName.text = state.seasonName

        val onOff = overrideSeason
        // Same detach, set and re-attach pattern as the use-current switch, so syncing from state
        // does not call onOverrideSeasonChanged.
        onOff.setOnCheckedChangeListener(null)
        onOff.isChecked = state.isEnabled
        onOff.setOnCheckedChangeListener { _, value ->
            viewModel.onOverrideSeasonChanged(value)
        }
        setOverrideSeasonEnabled(state.isEnabled)
    }

    private fun updateWeatherFragment() {
        // The cast throws if the visibility stream has no value.
        val isVisible = viewModel.weatherPropertiesVisibility.value as Boolean
        val caption = rootView.findViewById<TextView>(R.id.weatherCaption)
        ViewVisibilityUtils.setVisible(caption, isVisible)
        if (!isVisible) {
            // When hidden, any child fragment in the weather container is removed and the caption
            // is hidden.
            val fragment = childFragmentManager.findFragmentById(R.id.weather_section)
            if (fragment != null) {
                childFragmentManager.beginTransaction().remove(fragment).commit()
            }
            return
        }
        val weatherText = ErrorStrings.get("Weather")
        caption.text = weatherText
        // Each visible emission builds a fresh WeatherPropertiesFragment for the view model's
        // location id and replaces whatever the container held.
        val fragment = WeatherPropertiesFragment.newInstance(viewModel.locationId)
        fragment.arguments = arguments
        childFragmentManager.beginTransaction().replace(R.id.weather_section, fragment).commit()
    }

    /**
     * Looked up from rootView on every access rather than cached, so it is only valid after
     * doCreateView.
     */
    private val overrideSeason: SwitchCompat
        get() = rootView.findViewById<SwitchCompat>(R.id.override_season)
}
