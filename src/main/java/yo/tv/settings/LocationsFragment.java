/*
 * Lets the user pick the provider of current weather, and shows next to each provider the
 * temperature and icon it reports for the fallback location. Rows are built from the provider list
 * with a spinner icon. onStart starts a parent task that runs one weather request per provider in
 * parallel, and as each request finishes its row is rebuilt from the weather cache. A click only
 * records the choice. On back, dialogs may offer to also take the matching forecast provider and
 * to apply the choice to the current location. onStop writes the choice and cancels any load still
 * running.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import app.weather.Weather;
import app.weather.PrecipitationAmounts;
import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import app.core.lib.model.weather.WeatherTask;
import app.weather.cache.CurrentWeatherRecord;
import app.weather.cache.WeatherCache;
import app.weather.cache.WeatherRecord;
import app.widget.icon.IconWidgetHelper;

import lib.core.collections.CollectionUtil;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.solar.SolarCalculator;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.settings.CurrentWeatherProviderListController;
import yo.host.ui.weather.settings.ItemDetails;
import yo.host.ui.weather.settings.ItemLabel;
import yo.host.ui.weather.settings.WeatherSettingsController;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfo;

public class LocationsFragment extends SettingsStepFragment {

    /**
     * Provider items in row order; row index, action id and list index all coincide.
     */
    private List<ItemDetails> locations;
    private boolean forecastEnabled;
    /**
     * Provider id of the checked row, with an empty item name stored as null.
     */
    private String selectedLocationId;
    private WeatherSettingsController weatherModel;
    private WeatherIconPicker iconPicker;
    private SolarCalculator timeHelper;
    /**
     * Computed once in onCreate for the present time, so the icons keep the day or night variant
     * for as long as the fragment lives.
     */
    private boolean isNight;
    /**
     * Row index of the selection, used to name the provider in the use-location dialog.
     */
    private int selectedIndex;
    private boolean forecastPromptShown = true;
    /**
     * Non-null while a load is running; startLocationLoad does nothing until it is cleared.
     */
    private ParentTask loadTask;
    /**
     * Set in onStop so that task events arriving after the screen stopped leave the rows alone.
     */
    private boolean isStopped;
    private LibEventListener loadFinishListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            // Clears loadTask once the whole parent task finishes, so a later onStart can load
            // again. The null checks cover a finish that comes after onStop has already dropped
            // the task.
            if (loadFinishListener == null || loadTask == null) return;
            loadTask.onFinishSignal.remove(loadFinishListener);
            loadTask = null;
        }
    };
    private LibEventListener itemLoadListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            if (isStopped) return;
            TaskEvent event = (TaskEvent)e;
            WeatherTask task = (WeatherTask)event.getTask();
            // Each listener is detached after its single finish event.
            task.onFinishSignal.remove(this);
            final WeatherRequest request = task.getRequest();
            int index = CollectionUtil.indexOf(locations, new CollectionUtil.Predicate<ItemDetails>() {
                @Override
                protected boolean test() {
                    // A null provider id in the request stands for the row whose name is empty,
                    // mirroring how startLocationLoad turns "" into null.
                    if (request.getProviderId() == null) {
                        return "".equals(item.name);
                    }
                    return item.name.equals(request.getProviderId());
                }
            });
            updateLocationRow(index);
        }
    };
    private String initialLocationId;

    /**
     * With useForLocation true, the location's own current provider is reset before the chosen id
     * is written as the current provider. Its forecast provider is reset too if the forecast
     * dialog enabled it. Example: choosing "foreca" and answering Yes to both dialogs resets both
     * providers and writes "foreca".
     */
    private void saveSelection(boolean useForLocation) {
        String id = selectedLocationId;
        if (useForLocation) {
            weatherModel.resetProvider("current");
            if (forecastEnabled) {
                weatherModel.resetProvider("forecast");
            }
        }
        WeatherManager.setProviderId("current", id);
    }

    /**
     * When the current location has its own current-weather value, returns false and leaves saving
     * to the dialog buttons. Otherwise saves without touching the location and returns true, so
     * the caller can close.
     */
    private boolean applySelectionOrPrompt() {
        if (weatherModel.getLocationValue("current") != null) {
            showUseLocationDialog();
            return false;
        }
        saveSelection(false);
        return true;
    }

    private void startLocationLoad() {
        if (loadTask != null) {
            return;
        }
        loadTask = new ParentTask();
        // checkThread is called before the cache and the rows are touched.
        Host.getInstance().getModel().checkThread();
        for (int i = 0; i < locations.size(); i++) {
            ItemDetails itemDetails = locations.get(i);
            String id = weatherModel.getFallbackLocation().getId();
            String providerId = itemDetails.name;
            if ("".equals(providerId)) providerId = null;
            WeatherRequest request = new WeatherRequest(id, "current", providerId);
            request.clientItem = "tvCurrentProviders";
            // A fresh cached record fills the row at once, but a task for that provider is still
            // queued.
            WeatherRecord record = WeatherManager.getCache().getRecord(request, false);
            if (record != null && record.isFresh()) {
                updateLocationRow(i);
            }
            Task2 task = new WeatherTask(request);
            task.onFinishSignal.add(itemLoadListener);
            // All provider tasks run in parallel under one parent task, so onStop can cancel them
            // together.
            loadTask.add(task, true, "parallel");
        }
        loadTask.onFinishSignal.add(loadFinishListener);
        loadTask.start();
    }

    /**
     * Both answers save the choice and close; only Yes also resets the location's own providers.
     */
    private void onUseLocationYes(DialogInterface dialog, int which) {
        saveSelection(true);
        close();
    }

    private void onUseLocationNo(DialogInterface dialog, int which) {
        saveSelection(false);
        close();
    }

    /**
     * Accepting sets the forecast provider to "foreca" and marks forecastEnabled, so a later Yes
     * in the use-location dialog resets the location's forecast too. The screen closes here only
     * if no use-location dialog was shown.
     */
    private void onForecastYes(DialogInterface dialog, int which) {
        forecastEnabled = true;
        WeatherManager.setProviderId("forecast", "foreca");
        if (applySelectionOrPrompt()) {
            close();
        }
    }

    private void onForecastNo(DialogInterface dialog, int which) {
        if (applySelectionOrPrompt()) {
            close();
        }
    }

    private void onForecastCancel(DialogInterface dialog) {
        forecastPromptShown = true;
    }

    private boolean shouldPromptForecast() {
        if (!forecastPromptShown) return false;
        // The prompt covers both the "foreca" and "foreca-nowcasting" selections, and only when
        // the forecast provider isn't already "foreca".
        boolean nowcastingSelected = "foreca".equals(selectedLocationId) || "foreca-nowcasting".equals(selectedLocationId);
        return nowcastingSelected && !"foreca".equals(WeatherManager.getProviderId("forecast"));
    }

    private void showUseLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message names the selected provider by its row description and the current location
        // by its name.
        String message = ErrorStrings.format("Do you want to use \"{0}\" for \"{1}\"?", locations.get(selectedIndex).description, weatherModel.getLocation().getName());
        builder.setMessage(message);
        builder.setPositiveButton(ErrorStrings.get("Yes"), (dialog, which) -> onUseLocationYes(dialog, which));
        builder.setNegativeButton(ErrorStrings.get("No"), (dialog, which) -> onUseLocationNo(dialog, which));
        builder.create().show();
    }

    private void showForecastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = ErrorStrings.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca"));
        builder.setMessage(message);
        builder.setPositiveButton(ErrorStrings.get("Yes"), (dialog, which) -> onForecastYes(dialog, which));
        builder.setNegativeButton(ErrorStrings.get("No"), (dialog, which) -> onForecastNo(dialog, which));
        // Dismissing the dialog without an answer saves nothing, and the screen stays open because
        // the back press was consumed.
        builder.setOnCancelListener(dialog -> onForecastCancel(dialog));
        builder.create().show();
    }

    public boolean isNightAt(long time, LocationInfo info) {
        // The shared calculator keeps its time between calls, so the time is set before every
        // read.
        SolarCalculator calculator = getTimeCalculator();
        calculator.setTime(time);
        // the sun is below the horizon
        return calculator.getSunPosition(info.getGeoPoint()).elevation < 0.0;
    }

    /**
     * Rebuilds one row instead of editing it. A new action with the same id and title gets the
     * cached temperature as its description and a weather icon. It replaces the old row in a copy
     * of the action list, and the copy is set back so the list redraws. Without a record holding
     * weather, the row gets a transparent icon and an empty description in place of the spinner.
     */
    private void updateLocationRow(int index) {
        Host.getInstance().getModel().checkThread();
        ItemDetails itemDetails = locations.get(index);
        GuidedAction row = getActions().get(index);
        CharSequence description = itemDetails.description;
        ItemLabel itemLabel = new ItemLabel();
        int resId;
        CharSequence summary = "";
        int baseId = IconWidgetHelper.INSTANCE.getDefaultIcon();
        WeatherCache cache = WeatherManager.getCache();
        LocationInfo info = weatherModel.getFallbackLocation();
        String providerId = itemDetails.name;
        if ("".equals(providerId)) providerId = null;
        WeatherRequest request = new WeatherRequest(info.getId(), "current", providerId);
        WeatherRecord record = cache.getRecord(request, false);
        if (record != null && record.hasWeather) {
            Weather weather = ((CurrentWeatherRecord)record).payload;
            itemLabel.text = PrecipitationAmounts.formatTemperature(weather, false, false);
            // Weather icons are taken as consecutive resources starting at the default icon's id,
            // offset by the picker's index for the weather and for day or night.
            resId = baseId + iconPicker.pickForDayTime(weather, isNight);
            summary = PrecipitationAmounts.formatTemperature(weather, true, false);
        }
        else {
            resId = R.drawable.transparent_rect;
        }
        ArrayList<GuidedAction> list = new ArrayList<GuidedAction>(getActions());
        GuidedAction.Builder edit = new GuidedAction.Builder(getActivity())
                .id(index)
                .title(row.getTitle())
                .checkSetId(1)
                .description(summary);
        GuidedAction newRow = edit.build();
        if (resId > 0) {
            // mutate gives this row its own drawable state, so the white tint and the alpha of 204
            // out of 255 (80% opacity) don't spread to other users of the same resource.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), resId).mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            drawable.setAlpha(204);
            newRow.setIcon(drawable);
        }
        // The rebuilt row starts unchecked, so its check is restored from selectedLocationId.
        if (itemDetails.name.equals(this.selectedLocationId)) {
            newRow.setChecked(true);
        }
        list.set(index, newRow);
        setActions(list);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = ErrorStrings.get("Current weather");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction item) {
        int position = (int)item.getId();
        ItemDetails itemDetails = locations.get(position);
        String name =  itemDetails.name;
        // Only records the choice; saving waits for the back press or onStop.
        selectedLocationId = "".equals(name) ? null : name;
        selectedIndex = position;

        super.onGuidedActionClicked(item);
    }

    @Override
    public boolean handleBackPressed() {
        // The ids are compared with !=. Returning true keeps the screen open while a dialog is up,
        // and returning false lets the activity go back after the choice was saved.
        if (initialLocationId != selectedLocationId) {
            if (shouldPromptForecast()) {
                showForecastDialog();
                return true;
            }
            else if (!applySelectionOrPrompt()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        weatherModel = new WeatherSettingsController();
        weatherModel.refreshLocation();
        iconPicker = new WeatherIconPicker();
        // isNight is fixed here from the fallback location and the present time.
        isNight = isNightAt(Clock.now(), weatherModel.getFallbackLocation());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
        startLocationLoad();
    }

    @Override
    public void onStop() {
        // Writes the selected id even if a dialog already saved it, then applies the controller's
        // changes, using the same reference comparison as handleBackPressed.
        if (initialLocationId != selectedLocationId) {
            WeatherManager.setProviderId("current", selectedLocationId);
            weatherModel.applyChanges();
        }

        if (loadTask != null) {
            // Cancelling stops the outstanding requests, and loadTask is dropped so onStart can
            // start a new load.
            loadTask.cancel();
            loadTask = null;
        }
        isStopped = true;
        super.onStop();
    }


    public SolarCalculator getTimeCalculator() {
        if (timeHelper == null) {
            timeHelper = new SolarCalculator();
        }
        return timeHelper;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        List<ItemDetails> items = CurrentWeatherProviderListController.getProviders();
        String currentProviderId = WeatherManager.getProviderId("current");
        if (currentProviderId == null) currentProviderId = "";
        for (int i = 0; i < items.size(); i++) {
            ItemDetails itemDetails = items.get(i);
            // A summary is shown inside the title, as in "Name ( summary )". The description stays
            // empty until a load fills in the temperature.
            CharSequence summary = itemDetails.summary == null ? "" : " ( " + itemDetails.summary.toString() + " )";
            CharSequence displayName = itemDetails.description + summary;
            GuidedAction.Builder edit = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(displayName)
                    .checkSetId(1)
                    .description("");
            GuidedAction action = edit.build();
            if (itemDetails.name.equals(currentProviderId)) {
                // The initial and selected ids both start as the configured id, so nothing is
                // written on stop until another row is clicked.
                initialLocationId = currentProviderId;
                selectedLocationId = currentProviderId;
                selectedIndex = i;
                action.setChecked(true);
            }
            // Every row starts with the progress drawable until updateLocationRow replaces the
            // icon.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable);
            action.setIcon(drawable);
            actions.add(action);
        }
        locations = items;
        super.onCreateActions(actions, savedInstanceState);
    }
}
