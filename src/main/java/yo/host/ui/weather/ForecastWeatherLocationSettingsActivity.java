/*
 * Shows the list of weather providers for one location, backed by ForecastSettingsViewModel. The
 * launching intent's extras are passed to onViewCreated, and the toolbar title follows the view
 * model's observable title. Row selections reach selectProvider through a
 * SettingsItemClickListener built with this activity. A back press is first offered to
 * requestConfirm, which can consume it. Unlike ForecastWeatherSettingsActivity, it wires no
 * onResult or onComplete callbacks.
 */
package yo.host.ui.weather;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import n.e.host.HostActivity;
import rs.lib.mp.event.LibEventListener;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.settings.ForecastSettingsViewModel;

public class ForecastWeatherLocationSettingsActivity extends HostActivity {
	private RecyclerView recyclerView;

	private ForecastSettingsViewModel viewModel;

	/**
	 * Kept in a field so that doDestroy removes the same listener instance that doCreate added.
	 */
	private LibEventListener<String> titleObserver = title -> updateTitle(title); 

	public ForecastWeatherLocationSettingsActivity() {
		super(Host.getInstance().startupSignal);
	}

	private void onNavigationClick(View view) {
		onBackPressed();
	}

	private Unit selectItem(Integer pos) {
		viewModel.selectProvider(pos);
		return null;
	}

	private void updateTitle(String title) {
		setTitle(title);
	}

	@Override
	protected void doCreate(Bundle bundle) {
		setContentView(R.layout.forecast_weather_location_settings_activity);
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);

		ActionBar actionBar = this.getSupportActionBar();
		// getSupportActionBar is non-null here because the toolbar was installed as the action bar
		// just above.
		actionBar.setDisplayHomeAsUpEnabled(true);

		this.viewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel.class);
		this.viewModel.title.addListener(titleObserver);
		// The extras, which may be null, tell the view model which location's settings to load.
		this.viewModel.onViewCreated(getIntent().getExtras());

		RecyclerView recyclerView =
				this.findViewById(R.id.list);
		this.recyclerView = recyclerView;
		recyclerView.setLayoutManager(new LinearLayoutManager(
				/* context= */     this,
				/* @RecyclerView.Orientation orientation=  */ RecyclerView.VERTICAL,
				/* boolean reverseLayout=  */ false));

		ProviderAdapter adapter = new ProviderAdapter();
		recyclerView.setAdapter(adapter);
		// The list is filled once, at creation, from the view model's current providers.
		adapter.replaceItems(viewModel.getProviders());
		adapter.onPositionSelected = new SettingsItemClickListener(this);
	}

	@Override
	protected void doDestroy() {
		this.viewModel.title.removeListener(titleObserver);
	}
	
	@Override
	public void onBackPressed() {
		// While requestConfirm returns true, the back press is consumed and the screen stays open.
		if (this.viewModel.requestConfirm()) {
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Public entry point that the click listener object calls with the selected adapter position.
	 */
	public Unit onItemSelected(Integer pos) {
		return selectItem(pos);
	}
}
