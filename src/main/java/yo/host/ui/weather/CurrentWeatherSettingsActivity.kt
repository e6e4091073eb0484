/*
 * Shows the current-weather settings screen as a RecyclerView list whose content, title, dialogs
 * and navigation are all driven by CurrentWeatherSettingsViewModel. doCreate first points the view
 * model's observables and callbacks at UI actions: showing dialogs, scrolling, opening the
 * stations map and finishing. It then sends adapter events back to the view model as item
 * positions. The adapter is read from the list view on each access, so listeners that touch it
 * only work once doCreate has assigned it. Back presses and OK activity results go to the view
 * model first, and doDestroy detaches the two observers.
 */
package yo.host.ui.weather

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import n.e.host.HostActivity
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.Host
import yo.host.nav.UnlockNavigator
import yo.host.ui.landscape.menu.action.ActivityRequest
import yo.host.ui.landscape.menu.action.AlertMessage
import yo.host.ui.weather.map.StationsMapActivity
import yo.host.ui.weather.settings.CurrentWeatherSettingsViewModel
import yo.host.ui.weather.settings.StationItem
import yo.host.ui.weather.settings.WeatherListItem

class CurrentWeatherSettingsActivity : HostActivity<Fragment>(Host.getInstance().workDelegate) {

    /**
     * Replaces the adapter's rows with each list the view model publishes; checkNotNull throws
     * IllegalStateException if null is published.
     */
    private val stationsListener: (List<WeatherListItem>?) -> Unit = { items: List<WeatherListItem>? ->
        adapter.setItems(checkNotNull(items))
    }
    private val titleListener: (String?) -> Unit = { title: String?  ->
        setTitle(title)
    }
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * This is not a stored field: each access casts the list view's current adapter, so it fails
     * until doCreate assigns a ProviderItemAdapter.
     */
    private val adapter: ProviderItemAdapter
        get() = listView.adapter as ProviderItemAdapter
    private val listView: RecyclerView
        get() = findViewById(R.id.list)

    override fun doCreate(bundle: Bundle?) {
        val res = yo.app.R.layout.current_weather_settings_activity
        setContentView(res)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v: View? -> onBackPressed() }
        val actionBar = getSupportActionBar()
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // ViewModelProviders scopes the view model to this activity, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(CurrentWeatherSettingsViewModel::class.java)
        viewModel.getTitle().observe(titleListener)
        viewModel.getItems().observe(stationsListener)
        viewModel.setProviderChangedListener { item -> adapter.updateItem(item) }
        viewModel.setDialogListener { message -> showAlertMessage(message) }
        viewModel.setMessageListener { message -> showAlertDialog(message) }
        viewModel.setLinkClickListener {
            UnlockNavigator.openUrl(this, Uri.parse("https://www.pwsweather.com"))
        }
        viewModel.setHeaderButtonListener { request ->
            handleActivityRequest(request)
        }
        viewModel.setStationSelectedListener { item ->
            scrollToItem(item)
        }
        viewModel.setLockedItemListener {
            WeatherDialogs.showUnlockDialog(this)
        }

        // OK runs the alert's agree callback if it is set, while Cancel only cancels the dialog.
        viewModel.setConfirmDialogListener { alert -> WeatherDialogs.showWarningDialog(this, alert.message) { alert.agreeCallback?.invoke() } }

        viewModel.setDoneListener { finish() }

        listView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = ProviderItemAdapter()
        // Items are translated to positions with indexOfItem, so the view model addresses rows by
        // their index in the adapter's current list.
        adapter.selectionListener = { item ->
            viewModel.onItemSelected(adapter.indexOfItem(item))
        }
        adapter.clickListener = { item ->
            viewModel.onItemClick(adapter.indexOfItem(item))
        }
        // Each bound station row loads its weather; other item kinds are ignored.
        adapter.removeListener = { item ->
            if (item is StationItem) {
                // Only StationItem rows reach the view model, and removals of any other item kind
                // are dropped here.
                viewModel.removeStation(item)
            }
        }
        adapter.refreshListener = { viewModel.refreshStations() }
        adapter.linkListener = { viewModel.onLinkClick() }
        adapter.headerListener = { viewModel.onHeaderButtonClick() }
        listView.adapter = adapter

        // This is called after every listener and the adapter are in place, so anything the view
        // model emits during setup reaches the UI.
        viewModel.onViewCreated(intent.getExtras())
    }

    override fun doDestroy() {
        // Removes the same lambda instances registered in doCreate, so the observables stop
        // holding this destroyed activity.
        viewModel.getTitle().removeObserver(titleListener)
        viewModel.getItems().removeObserver(stationsListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results, such as the user backing out of the map, reach neither the view model
        // nor super.
        if (resultCode != RESULT_OK) return
        viewModel.onActivityResult(requestCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // A true return means the view model consumed the press and the activity stays open.
        if (viewModel.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()

        // isReady comes from HostActivity, and the view model is not resumed until it reports
        // true.
        if (!isReady()) return

        viewModel.onResume()
    }

    private fun handleActivityRequest(request: ActivityRequest) {
        // Request code of the stations map screen
        if (request.actionId == 11) {
            val intent = Intent(this, StationsMapActivity::class.java)
            val extras = request.extras
            if (extras != null) {
                intent.putExtras(extras)
            }
            // The actionId doubles as the request code, so onActivityResult can pass it back to
            // the view model to identify the returning screen.
            startActivityForResult(intent, request.actionId)
        }
    }

    private fun scrollToItem(item: WeatherListItem) {
        val position = adapter.indexOfItem(item)
        // A negative index means the item is not in the adapter's list, so nothing scrolls.
        if (position < 0) return

        (listView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }


    private fun showAlertMessage(alertMessage: AlertMessage) {
        WeatherDialogs.showConfirmDialog(this, alertMessage.message,
            { alertMessage.agreeCallback?.invoke() },
            { alertMessage.disagreeCallback?.invoke() },
            { alertMessage.cancelCallback?.invoke() })
    }

    private fun showAlertDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Yes and No map to onConfirmed and onCancelled, and no cancel listener is set, so
        // dismissing by back or outside tap calls neither.
        builder.setPositiveButton(ErrorStrings.get("Yes")) { dialog, which -> viewModel.onConfirmed() }
        builder.setNegativeButton(ErrorStrings.get("No")) { dialog, which -> viewModel.onCancelled() }
        val dialog = builder.create()
        dialog.show()
    }

    companion object
}
