/*
 * Shows a location's two weather sources, current weather and forecast, as a list where each row
 * has a summary, and opens a settings screen when a row is tapped. setupViews reads the location
 * id from the arguments, builds the two items in a fixed order and fills in their summaries. A tap
 * starts an activity for result with request code 1 or 2. onActivityResult sends that code to a
 * handler that, on RESULT_OK, applies the controller's changes and rebuilds that row's summary.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import lib.android.util.PathUtils;
import l.a.ui.PropertyItem;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.properties.PropertyListAdapter;
import yo.host.ui.weather.settings.WeatherSettingsController;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.Station;
import app.weather.WeatherManager;
import n.e.host.HostFragment;

public class WeatherPropertiesFragment extends HostFragment {
	private LocationManager locationManager;
	private ListView listView;

	private String locationId;
	private String resolvedLocationId;
	private List<PropertyItem> propertyItems;
	private PropertyListAdapter propertyAdapter;
	private WeatherSettingsController stationHolder;

	/**
	 * The id is stored in the arguments bundle so it is still there when the fragment is
	 * recreated. setupViews reads it back under the same key.
	 */
	public static WeatherPropertiesFragment newInstance(String locationId) {
		WeatherPropertiesFragment fragment = new WeatherPropertiesFragment();

		Bundle args = new Bundle();
		args.putString("extra_location_id", locationId);
		fragment.setArguments(args);

		return fragment;
	}

	public WeatherPropertiesFragment() {
		setLogTag("WeatherPropertiesFragment");
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.weather_properties_layout, container, false);
		setupViews(rootView);

		return rootView;
	}

	private LocationInfo cityInfo;

	private void setupViews(ViewGroup rootView) {
		FragmentActivity activity = getActivity();

		Bundle args = getArguments();
		locationManager = Host.getInstance().getModel().getLocationManager();
		locationId = args.getString("extra_location_id");

		stationHolder = new WeatherSettingsController();
		stationHolder.setLocationId(locationId);

		// The raw locationId is the one used for the settings intents and the provider lookups.
		// The resolved id is used only to fetch the LocationInfo whose name is shown.
		resolvedLocationId = locationManager.resolveId(locationId);
		cityInfo = LocationInfoCollection.requireInfo(resolvedLocationId);

		// newInstance never sets this key, and Bundle.getBoolean returns false for a missing key,
		// so the name is hidden unless a caller adds the flag.
		boolean showLocationName = args.getBoolean("arg_show_location_name");

		TextView nameView = (TextView)rootView.findViewById(R.id.location_name);
		nameView.setText(cityInfo.getName());
		nameView.setVisibility(showLocationName ? View.VISIBLE : View.GONE);

		listView = (ListView)rootView.findViewById(R.id.weatherList);

		// Order matters here. updateCurrentWeather writes index 0 and updateForecastWeather writes
		// index 1, so each item must be added before its update runs, and current must come first.
		propertyItems = new ArrayList<PropertyItem>();

		// current weather
		propertyItems.add(new PropertyItem("current", ErrorStrings.get("Current weather")));

		// propertyAdapter is still null at this point, so this call only sets the summary and
		// skips the notify.
		updateCurrentWeather();

		// forecast
		propertyItems.add(new PropertyItem("forecast", ErrorStrings.get("Weather forecast")));
		updateForecastWeather();
		propertyAdapter = new PropertyListAdapter(activity, R.layout.property_view_item, propertyItems);
		listView.setAdapter(propertyAdapter);

		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Codes 1 and 2 match the ones the click listener passes to startActivityForResult. Any other
	 * request code is ignored.
	 */
	private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:

				onCurrentSettingsResult(resultCode, data);
				break;

			case 2:

				onForecastSettingsResult(resultCode, data);
				break;

		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's PropertyItem is read from the view's tag, and its id decides which
			// settings screen opens. Ids other than "current" and "forecast" do nothing.
			PropertyItem item = (PropertyItem)view.getTag();
			String name = item.id;

			boolean current = PathUtils.isEqual(name, "current");
			boolean forecast = PathUtils.isEqual(name, "forecast");

			if (current) {
				Intent intent = new Intent(getActivity(), CurrentWeatherSettingsActivity.class);
				intent.putExtra("extra_location_id", locationId);
				startActivityForResult(intent, 1);
			} else if (forecast) {
				Intent intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
				intent.putExtra("extra_location_id", locationId);
				startActivityForResult(intent, 2);
			}
		}
	};

	private void onCurrentSettingsResult(int resultCode, Intent data) {
		// A cancelled result returns here without applying changes or refreshing the row.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		stationHolder.applyChanges();
		updateCurrentWeather();
	}

	private void onForecastSettingsResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		stationHolder.applyChanges();
		updateForecastWeather();
	}

	private void updateCurrentWeather() {
		PropertyItem item = propertyItems.get(0);
		// A selected weather station takes precedence. Without one, the summary is the name of the
		// provider set for "current" on this location.
		Station selectedStation = this.stationHolder.getLocation().getStation();
        if (selectedStation != null) {
            item.summary = WeatherTitleFormatter.formatStation(selectedStation).toString();
        } else {
            item.summary = WeatherManager.getProviderName(locationManager.getProviderId(locationId, "current"));
        }

		// The adapter is null only while setupViews is still building the list. After that, the
		// notify redraws the changed summary.
		ArrayAdapter adapter = propertyAdapter;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void updateForecastWeather() {
		PropertyItem item = propertyItems.get(1);
		// The forecast row has no station case, so its summary is always the provider name for
		// "forecast".
		item.summary = WeatherManager.getProviderName(locationManager.getProviderId(locationId, "forecast"));

		ArrayAdapter adapter = propertyAdapter;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		dispatchActivityResult(requestCode, resultCode, data);
	}
}
