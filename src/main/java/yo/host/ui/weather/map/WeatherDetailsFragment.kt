/*
 * Shows the current weather of the selected station, using the activity-scoped
 * StationsMapViewModel shared with the map. It observes weatherData and redraws the progress view,
 * temperature text and icon on each change. onStart asks the view model to refresh the selected
 * station, and onStop cancels any running load, so weather is fetched only while the fragment is
 * visible.
 */
package yo.host.ui.weather.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import lib.android.ui.view.util.ViewVisibilityUtils

import rs.lib.mp.Logger

import n.e.host.HostFragment

import yo.app.R
import yo.host.ui.landscape.category2.Resource
import yo.host.ui.weather.settings.ItemLabel

class WeatherDetailsFragment : HostFragment() {
    private lateinit var rootView: ViewGroup

    private lateinit var viewModel: StationsMapViewModel

    private fun getProgressView(): View {
        return rootView.findViewById(R.id.progress)
    }

    private fun getTemperatureView(): TextView {
        return rootView.findViewById(R.id.temperature)
    }

    private fun getIconView(): ImageView {
        return rootView.findViewById(R.id.weather_icon)
    }

    /**
     * Hides text and icon first, so a loading or error state without data shows only the progress
     * view, or nothing.
     */
    private fun bindState(it: Resource<ItemLabel>) {
        ViewVisibilityUtils.setVisible(getProgressView(), it.isLoading)
        ViewVisibilityUtils.setVisible(getTemperatureView(), false)
        ViewVisibilityUtils.setVisible(getIconView(), false)

        val data = it.data
        if (data != null) {
            bindWeather(data)
        }
    }

    /**
     * The temperature view appears only for non-empty text, while the icon is always shown once
     * data exists.
     */
    private fun bindWeather(data: ItemLabel) {
        val hasLabel = !data.text.isNullOrEmpty()
        ViewVisibilityUtils.setVisible(getTemperatureView(), hasLabel)
        if (hasLabel) {
            getTemperatureView().text = data.text
        }
        ViewVisibilityUtils.setVisible(getIconView(), true)
        getIconView().setImageResource(data.iconResId)
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.i("StationWeatherFragment", "doCreateView")
        val content = inflater.inflate(R.layout.station_description_weather_layout, container, false) as ViewGroup
        rootView = content


        // Scoped to the activity so this fragment shares the map's selection and weather state.
        val viewModelStoreOwner = checkNotNull(this.activity)
        viewModel = ViewModelProviders.of(viewModelStoreOwner).get(StationsMapViewModel::class.java)
        // A null value posted to weatherData makes checkNotNull throw here.
        viewModel.weatherData.observe(this) { bindState(checkNotNull(it)) }

        return rootView
    }

    override fun onDestroyView() {
        Logger.i("StationWeatherFragment", "onDestroyView")
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        viewModel.refreshSelected()
    }

    override fun onStop() {
        viewModel.cancelLoad()
        super.onStop()
    }
}
