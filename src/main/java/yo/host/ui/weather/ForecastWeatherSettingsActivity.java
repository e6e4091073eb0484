/*
 * Shows the forecast provider list backed by ForecastSettingsViewModel, with no intent extras. It
 * also wires the view model's onResult callback, which shows a Yes/No alert, and its onComplete
 * callback, which finishes the activity. Yes in the alert calls resetLocation and No calls
 * saveSettings, so each answer drives a different outcome in the view model. The title follows the
 * view model's observable title, and back presses go through requestConfirm first.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import rs.lib.mp.locale.ErrorStrings;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.weather.settings.ForecastSettingsViewModel;

public class ForecastWeatherSettingsActivity extends HostActivity {
    private RecyclerView recyclerView;
	private ForecastSettingsViewModel viewModel;
	/**
	 * Held in a field so that doDestroy can remove exactly the listener added in doCreate.
	 */
	private LibEventListener<String> titleObserver = title -> updateTitle(title);

	public ForecastWeatherSettingsActivity() {
		super(Host.getInstance().startupSignal);
	}

    private void onNavigationClick(View view) {
        onBackPressed();
    }

	/**
	 * Wraps showAlert with a Unit result so it fits the callback shape the view model invokes.
	 */
	private Unit showAlertDialog(AlertMessage event) {
		showAlert(event);
		return null;
	}

	private Unit closeScreen() {
		finish();
		return null;
	}
	
	private Unit selectItem(Integer pos) {
		viewModel.selectProvider(pos);
		return null;
	}

	private void updateTitle(String title) {
		setTitle(title);
	}

	/**
	 * Positive answer: the view model resets the location's settings.
	 */
	private void onConfirmClick(DialogInterface dialogInterface, int i) {
		viewModel.resetLocation();
	}

	/**
	 * Negative answer: the current settings are saved instead. If the dialog is cancelled without
	 * choosing a button, neither handler runs.
	 */
	private void onCancelClick(DialogInterface dialogInterface, int i) {
		viewModel.saveSettings();
	}

	private void showAlert(AlertMessage event) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(event.message);
        builder.setPositiveButton(ErrorStrings.get("Yes"), /* listener= */
				this::onConfirmClick);
		builder.setNegativeButton(ErrorStrings.get("No"), /* listener= */
				this::onCancelClick);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Both view-model callbacks are wired before onViewCreated, so they are in place for any
	 * result the view model raises from then on.
	 */
	@Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		viewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel.class);
		viewModel.onResult = new ForecastSettingsConsumer(this);
		viewModel.onComplete = new ForecastSettingsInvoker(this);
		viewModel.title.addListener(titleObserver);
		// Null because this screen takes no intent extras, unlike the location settings screen.
		viewModel.onViewCreated(null);
		
		RecyclerView recyclerView =
                findViewById(R.id.list);
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(
                /* context= */     this,
                /* @RecyclerView.Orientation orientation=  */ RecyclerView.VERTICAL,
                /* boolean reverseLayout=  */ false));

        ProviderAdapter adapter = new ProviderAdapter();
		recyclerView.setAdapter(adapter);
		// Filled once at creation with the view model's provider list.
		adapter.replaceItems(viewModel.getProviders());
		adapter.onPositionSelected = new ForecastSettingsCallback(this);
	}

	@Override
	protected void doDestroy() {
		viewModel.title.removeListener(titleObserver);
	}

	@Override
	public void onBackPressed() {
		// A true result means the view model took over (for example by raising a dialog), so the
		// activity stays open.
		if(viewModel.requestConfirm()) {
			return;
		}
		
        super.onBackPressed();
	}
	
	/**
	 * Public bridges that let the consumer, invoker and callback objects built with this activity
	 * reach its private helpers.
	 */
	public Unit onShowDialog(AlertMessage event) {
		return this.showAlertDialog(event);
	}

	public Unit onCloseClicked() {
		return closeScreen();
	}

	public Unit onItemSelected(Integer pos) {
		return selectItem(pos);
	}
}
