/*
 * Shows the weather settings screen and binds it to a WeatherSettingsViewModel obtained in
 * doCreate. Observers registered there push item state into views: property rows, switches and a
 * report button, each found from the item's order by getViewIdForItem. The view model drives
 * navigation through actionEvents, which starts settings activities for a result, and asks for
 * dialogs through two Function1 handlers whose buttons call back into it. doDestroy removes the
 * same observers, and results that arrive before doCreate are stored and replayed once the view
 * model exists.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import n.e.host.HostActivity;

import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.Logger;
import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.menu.action.LandscapeUiState;
import yo.host.ui.options.weather.WeatherOptionItem;
import yo.host.ui.options.weather.WeatherSettingsViewModel;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherTitleFormatter;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;

public class WeatherSettingsActivity extends HostActivity {
    /**
     * Shared by the current, forecast and location items, which all render as PropertyView rows.
     */
    private final LibEventListener<WeatherOptionItem> propertyObserver;
    /**
     * Shared by the water temperature, UV index and rain chance items, which render as YoSwitch
     * toggles.
     */
    private final LibEventListener<LandscapeUiState> weatherItemObserver;
    private final LibEventListener<ActivityRequest> navigationObserver;
    /**
     * Attached to fixLocationItem; it drives the report button.
     */
    private LibEventListener<LandscapeUiState> reportObserver;
    private WeatherSettingsViewModel viewModel;
    /**
     * -1 means no stored result; otherwise it holds the latest request code that arrived before
     * doCreate.
     */
    private int pendingRequestCode;
    /**
     * Until this is true, viewModel is still null.
     */
    private boolean isCreated;

    /**
     * The observers are stored in fields so that doDestroy can remove exactly the instances
     * doCreate added; a new lambda would be a different object and would not be found.
     */
    public WeatherSettingsActivity() {
        super(Host.getInstance().workDelegate);
        this.propertyObserver = (item) -> {
            bindProperty(item);
        };
        this.weatherItemObserver = (item) -> {
            bindItem(item);
        };
        this.navigationObserver = (request) -> {
            openSettingsTarget(request);
        };
        this.reportObserver = (item) -> {
            bindReportButton(item);
        };
        this.pendingRequestCode = -1;
        this.isCreated = false;
    }

    /**
     * Reached through CurrentWeatherChangeHandler, which the view model holds as
     * onParameterDialog; it shows the dialog whose buttons call onConfirmAccepted or
     * onConfirmDeclined.
     */
    public kotlin.Unit onConfirmRequest(AlertMessage message) {
        this.handleConfirmRequest(message);
        return null;
    }

    /**
     * Reached through ForecastWeatherChangeHandler, which the view model holds as
     * onUseServiceDialog; it shows the dialog whose buttons call onYesClicked or onNoClicked.
     */
    public kotlin.Unit onMessageRequest(AlertMessage message) {
        this.handleMessageRequest(message);
        return null;
    }

    private kotlin.Unit handleConfirmRequest(AlertMessage message) {
        this.showConfirmDialog(message.message);
        return null;
    }

    private kotlin.Unit handleMessageRequest(AlertMessage message) {
        this.showMessageDialog(message.message);
        return null;
    }

    /**
     * Only Yes in the confirm dialog calls checkServiceChange; No and a cancel both fall back to
     * onRefresh.
     */
    private void onConfirmAccepted(DialogInterface dialog, int which) {
        this.viewModel.checkServiceChange();
    }

    private void onConfirmDeclined(DialogInterface dialog, int which) {
        this.viewModel.onRefresh();
    }

    private void onConfirmDismissed(DialogInterface dialog) {
        this.viewModel.onRefresh();
    }

    /**
     * Only Yes in the message dialog reloads settings; No and a cancel both call
     * refreshParameters.
     */
    private void onYesClicked(DialogInterface dialog, int which) {
        this.viewModel.reloadSettings();
    }

    private void onNoClicked(DialogInterface dialog, int which) {
        this.viewModel.refreshParameters();
    }

    private void onCancelled(DialogInterface dialog) {
        this.viewModel.refreshParameters();
    }

    private void onItemToggled(LandscapeUiState item, CompoundButton button, boolean isChecked) {
        // isPressed limits this to user taps, so checked changes made from code do not raise a
        // warning.
        if (button.isPressed()) {
            this.viewModel.showParameterWarning(isChecked, item);
        }
    }

    private void onPropertyClicked(WeatherOptionItem item, View view) {
        // Passes the item's order, the same number that getViewIdForItem maps to a view.
        this.viewModel.onPropertyClick(item.order);
    }

    private void onReportClicked(View view) {
        this.finishWithResult();
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // Set first so that a result arriving afterwards goes straight to the view model instead
        // of being stored.
        this.isCreated = true;
        this.setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((view) -> {
            onNavigateUp(view);
        });
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(rs.lib.mp.locale.ErrorStrings.translate("Weather"));
        this.viewModel = (WeatherSettingsViewModel)ViewModelProviders.of(this).get(WeatherSettingsViewModel.class);
        // Observers are attached before onViewCreated is called, so any state the view model
        // publishes from there is already observed.
        this.viewModel.currentItem.add(this.propertyObserver);
        this.viewModel.forecastItem.add(this.propertyObserver);
        this.viewModel.actionEvents.add(this.navigationObserver);
        this.viewModel.fixLocationItem.add(this.reportObserver);
        this.viewModel.waterTemperatureItem.add(this.weatherItemObserver);
        this.viewModel.uvIndexItem.add(this.weatherItemObserver);
        this.viewModel.rainChanceItem.add(this.weatherItemObserver);
        this.viewModel.locationItem.add(this.propertyObserver);
        // The parameter dialog request leads to the confirm dialog, and the use-service request
        // leads to the message dialog.
        this.viewModel.onParameterDialog = new CurrentWeatherChangeHandler(this);
        this.viewModel.onUseServiceDialog = new ForecastWeatherChangeHandler(this);
        this.viewModel.onViewCreated();
        // Replays a result that onActivityResult stored while the view model did not yet exist.
        int requestCode = this.pendingRequestCode;
        if (requestCode != -1) {
            this.applyPendingResult(requestCode);
        }

    }

    private void onNavigateUp(View view) {
        this.onBackPressed();
    }

    @Override
    protected void doDestroy() {
        // Removes every observer added in doCreate before onViewDestroyed; because the view model
        // can outlive this activity, leftover observers would keep calling into a destroyed
        // screen.
        this.viewModel.currentItem.remove(this.propertyObserver);
        this.viewModel.forecastItem.remove(this.propertyObserver);
        this.viewModel.locationItem.remove(this.propertyObserver);
        this.viewModel.waterTemperatureItem.remove(this.weatherItemObserver);
        this.viewModel.uvIndexItem.remove(this.weatherItemObserver);
        this.viewModel.rainChanceItem.remove(this.weatherItemObserver);
        this.viewModel.actionEvents.remove(this.navigationObserver);
        this.viewModel.fixLocationItem.remove(this.reportObserver);
        this.viewModel.onViewDestroyed();
        super.doDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is done while isReady returns false, not even storing the request code.
        if (!this.isReady()) {
            return;
        }
        if (!this.isCreated) {
            // The view model does not exist yet; doCreate applies the stored request code.
            this.pendingRequestCode = requestCode;
            return;
        }
        this.applyPendingResult(requestCode);
    }

    private void applyPendingResult(int requestCode) {
        this.viewModel.handleActivityResult(requestCode);
    }

    private void finishWithResult() {
        // Result code 1 reports that the report button closed this screen.
        this.setResult(1);
        this.finish();
    }

    private void bindProperty(WeatherOptionItem item) {
        Logger.log("WeatherSettingsActivity", "updateProperty: %d", new Object[]{item.order});
        // Looks up the row from the item's order, for example order 1 gives the forecast provider
        // row.
        PropertyView view = (PropertyView)this.findViewById(this.getViewIdForItem(item.order));
        view.setTitle(item.label);
        view.setSummary(item.subtitle);
        view.getSummary().setMaxLines(3);
        // An empty subtitle falls back to a summary built from city info, which exists only for
        // orders 0 and 5; for any other order getDefaultSummary throws.
        if (TextUtils.isEmpty(item.subtitle)) {
            view.setSummary(this.getDefaultSummary(item.order));
        }

        ViewVisibilityUtils.setVisible(view, item.visible);
        // The listener captures this item, so each re-bind replaces it with one that holds the
        // latest state.
        view.setOnClickListener((v) -> {
            onPropertyClicked(item, v);
        });
    }

    private void bindItem(LandscapeUiState item) {
        YoSwitch aSwitch = (YoSwitch)this.findViewById(this.getViewIdForItem(item.order));
        // The listener is cleared before the state changes, so setChecked cannot fire
        // onItemToggled with the previous item.
        aSwitch.setOnCheckedChangeListener(null);
        aSwitch.setText(item.label);
        aSwitch.setEnabled(item.enabled);
        aSwitch.setOnCheckedChangeListener(null);
        aSwitch.setChecked(!item.enabled);
        // The new listener captures the current item, so a later tap sends the current state to
        // showParameterWarning.
        aSwitch.setOnCheckedChangeListener((button, checked) -> {
            onItemToggled(item, button, checked);
        });
    }

    private void bindReportButton(LandscapeUiState item) {
        Button button = (Button)this.findViewById(R.id.report_weather_button);
        button.setText(item.label);
        button.setEnabled(item.enabled);
        ViewVisibilityUtils.setVisible(button, item.visible);
        // Rebinding replaces the click listener rather than adding another one.
        button.setOnClickListener((view) -> {
            onReportClicked(view);
        });
    }

    /**
     * Maps an item order to its view: 0 current provider, 1 forecast provider, 2 water
     * temperature, 3 UV index, 4 rain chance, 5 location provider; any other order throws.
     */
    private int getViewIdForItem(int itemId) {
        switch (itemId) {
            case 0:
                return R.id.current_provider_property;
            case 1:
                return R.id.forecast_provider_property;
            case 2:
                return R.id.show_water_temperature;
            case 3:
                return R.id.show_uv_index;
            case 4:
                return R.id.show_rain_chance;
            case 5:
                return R.id.location_provider_property;
            default:
                throw new IllegalArgumentException("Unknown id " + itemId);
        }
    }

    private void openSettingsTarget(ActivityRequest event) {
        Intent intent = null;
        // actionId is also used as the request code, so choosing forecast starts
        // ForecastWeatherSettingsActivity with code 2, and onActivityResult later passes 2 to
        // handleActivityResult.
        switch(event.actionId) {
            case 1:
                intent = new Intent(this, CurrentWeatherSettingsActivity.class);
                break;
            case 2:
                intent = new Intent(this, ForecastWeatherSettingsActivity.class);
                break;
            case 3:
                intent = new Intent(this, LocationWeatherSettingsActivity.class);
        }

        this.startActivityForResult(intent, event.actionId);
    }

    private CharSequence getDefaultSummary(int id) {
        // Order 0 gets the formatter's short title and order 5 its full text, both built from the
        // view model's city info.
        switch(id) {
            case 0:
                return (new WeatherTitleFormatter(this.viewModel.getCityInfo())).getTitle();
            case 5:
                return (new WeatherTitleFormatter(this.viewModel.getCityInfo())).buildFullText();
            default:
                throw new IllegalArgumentException("Unexpected id");
        }
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        // No and a cancel both call refreshParameters, so the view model hears back on every way
        // out of the dialog except a plain dismiss.
        dialogBuilder.setPositiveButton(rs.lib.mp.locale.ErrorStrings.translate("Yes"), (dialog, which) -> {
            onYesClicked(dialog, which);
        });
        dialogBuilder.setNegativeButton(rs.lib.mp.locale.ErrorStrings.translate("No"), (dialog, which) -> {
            onNoClicked(dialog, which);
        });
        dialogBuilder.setOnCancelListener((dialog) -> {
            onCancelled(dialog);
        });
        dialogBuilder.create().show();
    }

    private void showConfirmDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(rs.lib.mp.locale.ErrorStrings.translate("Yes"), (dialog, which) -> {
            onConfirmAccepted(dialog, which);
        });
        builder.setNegativeButton(rs.lib.mp.locale.ErrorStrings.translate("No"), (dialog, which) -> {
            onConfirmDeclined(dialog, which);
        });
        AlertDialog dialog = builder.create();
        // The cancel listener is set on the built dialog here rather than on the builder, and it
        // has the same effect as setting it on the builder.
        dialog.setOnCancelListener((d) -> {
            onConfirmDismissed(d);
        });
        dialog.show();
    }
}
