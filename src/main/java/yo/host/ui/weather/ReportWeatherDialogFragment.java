/*
 * Shows a dialog where the user picks the weather outside from six fixed items and a keep time,
 * then sends it as a report. The chosen item's index in weatherItems, or -1, is the shared state:
 * clicks select it or toggle it off, and each selection and keep-time change is written at once to
 * WeatherManager.reportedWeather through saveSelection. doCreateDialog turns a non-expired
 * reported weather into the selection before setupViews builds the layout. setupViews runs again
 * when the orientation changes, so views are looked up in rootView on each access rather than held
 * in fields. Sending builds WeatherWorkerData from the selection, keep time, clock and current
 * location and hands it to ReportWeatherWorker.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import rs.lib.mp.Logger;

import app.weather.WeatherData;
import app.weather.WeatherManager;
import app.core.ui.BaseDialogFragment;
import app.ui.weather.report.item.WeatherItem;

import rs.lib.mp.Analytics;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.solar.SolarCalculator;
import rs.lib.mp.time.Clock;

import yo.app.R;
import yo.host.Host;
import yo.host.prefs.UserWeatherPrefs;
import yo.host.ui.weather.adapter.WeatherItemsAdapter;
import yo.host.worker.ReportWeatherWorker;
import yo.host.worker.WeatherWorkerData;
import yo.lib.mp.model.location.CoordinateFormat;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import rs.lib.mp.geo.GeoLocation;

public final class ReportWeatherDialogFragment extends BaseDialogFragment {
    /**
     * Solar calculator reused by canKeepWeatherAt, which sets its time before every sun position
     * query.
     */
    private final SolarCalculator dispatcher = new SolarCalculator();
    /**
     * Six items in a fixed order; selectedIndex and the non-portrait span count both depend on
     * this order and size.
     */
    private final List<WeatherItem> weatherItems;
    /**
     * Labels pair by index with intervalMillis: 900000, 1800000 and 3600000 ms are the 15 min, 30
     * min and 1 h shown.
     */
    private final String[] intervalLabels;
    private final Long[] intervalMillis;
    private final WeatherData settings;

    private ViewGroup rootView;
    /**
     * Index into weatherItems of the chosen item, or -1 when none; the constructor starts it at
     * -1.
     */
    private int selectedIndex;
    private boolean hasSelection;
    /**
     * Index into both intervalLabels and intervalMillis.
     */
    private int intervalIndex;
    /**
     * Orientation the current layout was built for, compared in onConfigurationChanged.
     */
    private int orientation;
    /**
     * Becomes true only after sendReport has enqueued a report.
     */
    public boolean sent;
    /**
     * Optional external callback, called from onDismiss after the base handling.
     */
    public DialogInterface.OnDismissListener onDismissListener;

    public ReportWeatherDialogFragment() {
        List<WeatherItem> listOf;
        WeatherItem[] items = new WeatherItem[6];
        items[0] = new WeatherItem("rain");
        items[1] = new WeatherItem("overcast");
        items[2] = new WeatherItem("partlyCloudy");
        items[3] = new WeatherItem("clear");
        // Only the thunderstorm item gets an explicit large icon resource.
        WeatherItem thunderstorm = new WeatherItem("thunderstorm");
        thunderstorm.setIconId(R.drawable.weather_icons_large_15);
        items[4] = thunderstorm;
        items[5] = new WeatherItem("snow");
        listOf = CollectionsKt.listOf(items);
        this.weatherItems = listOf;
        this.intervalLabels = new String[]{"15 " + ErrorStrings.translate("m"), "30 " + ErrorStrings.translate("m"),
                "1 " + ErrorStrings.translate("h")};
        this.intervalMillis = new Long[]{900000L, 1800000L, 3600000L};
        this.selectedIndex = -1;
        this.settings = new WeatherData();
    }

    @Override
    protected Dialog doCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        Analytics.Companion.logEvent("ugc_weather_dialog_open", null);

        // Items take their night form when the sun is below the horizon at the current location
        // and time, as computed by canKeepWeather.
        for (WeatherItem item : this.weatherItems) {
            item.setNight(canKeepWeather());
        }

        // A reported weather that has not expired preselects the item with the same id; a null or
        // unknown id leaves selectedIndex at -1.
        WeatherData weather = WeatherManager.reportedWeather;
        if (!weather.isExpired()) {
            String weatherId = weather.weatherId;
            if (weatherId != null) {
                WeatherItem found = null;
                for (WeatherItem candidate : this.weatherItems) {
                    if (Objects.equals(candidate.getId(), weatherId)) {
                        found = candidate;
                        break;
                    }
                }

                if (found != null) {
                    this.selectedIndex = this.weatherItems.indexOf(found);
                }
            }
        }

        this.settings.copyFrom(weather);
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            // A FrameLayout host lets setupViews swap the inflated layout later without recreating
            // the dialog.
            this.rootView = new FrameLayout(activity);
            this.setupViews();
            builder.setView(this.rootView);
            builder.setCancelable(true);
            dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.clearFlags(2);
            }

            return dialog;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.log("ReportWeatherDialogFragment", "onConfigurationChanged");
        // Only an orientation change rebuilds the views, since the grid span count depends on it;
        // other changes keep the current layout.
        if (this.orientation != newConfig.orientation) {
            this.setupViews();
        }

        super.onConfigurationChanged(newConfig);
    }

    private final void setupViews() {
        Activity activity = this.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            this.orientation = activity.getResources().getConfiguration().orientation;
            // Clearing first keeps repeated calls from stacking a second inflated layout inside
            // rootView.
            this.rootView.removeAllViews();
            View view = LayoutInflater.from(activity).inflate(R.layout.report_weather_dialog, null, false);
            this.rootView.addView(view);
            // Send starts disabled and is enabled by selectWeatherItem, including for a selection
            // restored further down.
            this.getSendButton().setEnabled(false);
            this.getSendButton().setText(ErrorStrings.translate("Send"));
            this.getSendButton().setOnClickListener(sendView -> onSendClick(this));

            View title = this.rootView.findViewById(R.id.title);
            ((TextView) title).setText(ErrorStrings.translate("Help YoWindow."));
            this.resetDescription();
            // Orientation 1 gets a three-span grid, so the six items fill two lines of three;
            // otherwise the span count equals the item count, six, putting all items on one line.
            if (this.orientation == 1) {
                this.getRecyclerView().setLayoutManager(new StaggeredGridLayoutManager(3, 1));
            } else {
                this.getRecyclerView().setLayoutManager(new StaggeredGridLayoutManager(this.weatherItems.size(), 1));
            }

            RecyclerView recyclerView = this.getRecyclerView();
            WeatherItemsAdapter adapter = new WeatherItemsAdapter(this.weatherItems);
            adapter.setOnItemClick(item -> {
                onWeatherItemClick((WeatherItem) item);
                return Unit.INSTANCE;
            });
            recyclerView.setAdapter(adapter);
            // Reapplies the preselected or previously clicked item to the fresh views, which also
            // re-enables Send.
            if (this.selectedIndex != -1) {
                this.selectWeatherItem(this.weatherItems.get(this.selectedIndex));
            }

            // The stored keep time is matched against intervalMillis to choose the label, e.g. a
            // stored 1800000 gives index 1, the 30 min label.
            int index = ArraysKt.indexOf(this.intervalMillis, UserWeatherPrefs.instance.getKeepWeatherMs());
            this.intervalIndex = index == 0 ? 0 : index;

            this.updateKeepSection();

            CheckBox checkBox = (CheckBox) this.rootView.findViewById(R.id.show_weather_report_button);
            checkBox.setText(ErrorStrings.format("Show \"{0}\" button", ErrorStrings.translate("Fix Weather")));
            checkBox.setChecked(UserWeatherPrefs.instance.isShowReportButton(true));
            // The preference is written on every toggle; onSendClick writes the same state again
            // before dismissing.
            checkBox.setOnCheckedChangeListener(
                    (button, isChecked) -> UserWeatherPrefs.instance.setShowReportButton(checkBox.isChecked()));
        }
    }

    /**
     * Restores the prompt text and the typeface and gravity that selectWeatherItem changes, for
     * the state with nothing selected.
     */
    private final void resetDescription() {
        TextView view = this.getDescriptionView();
        if (view != null) {
            view.setText(ErrorStrings.translate("What is the weather outside?"));
        }

        view = this.getDescriptionView();
        if (view != null) {
            view.setTypeface(null, 0);
        }

        view = this.getDescriptionView();
        if (view != null) {
            view.setGravity(8388611);
        }

    }

    private final RecyclerView getRecyclerView() {
        View view = this.rootView.findViewById(R.id.recycler_view);
        return (RecyclerView) view;
    }

    private final TextView getDescriptionView() {
        return (TextView) this.rootView.findViewById(R.id.weather_description);
    }

    private final Button getSendButton() {
        View view = this.rootView.findViewById(R.id.button);
        return (Button) view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DialogInterface.OnDismissListener listener = this.onDismissListener;
        if (listener != null) {
            listener.onDismiss(dialog);
        }

        Logger.log("ReportWeatherDialogFragment", "onDismiss");
    }

    @Override
    public void onDestroy() {
        Logger.log("ReportWeatherDialogFragment", "onDestroy:");
        (new Handler(Looper.getMainLooper())).post(() -> {
        });
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.log("ReportWeatherDialogFragment", "onDestroyView:");
        super.onDestroyView();
    }

    /**
     * Writes the selected id and the chosen keep time into the shared reported weather and calls
     * notifyChange; with no selection it does nothing.
     */
    private final void saveSelection() {
        if (this.selectedIndex != -1) {
            WeatherData weather = WeatherManager.reportedWeather;
            WeatherItem selectedItem = this.weatherItems.get(this.selectedIndex);
            weather.setExpirationAgeMs(this.getIntervalMillis());
            weather.setWeatherId(selectedItem.getId());
            weather.notifyChange();
        }
    }

    /**
     * Resolves the current location id through the host model and requires its info, which
     * supplies the geo point for the sun calculation.
     */
    private final LocationInfo getLocationInfo() {
        String id = Host.getInstance().getModel().getLocationManager().resolveId();
        return LocationInfoCollection.requireInfo(id);
    }

    /**
     * True when the sun is below the horizon at the current location right now; the result decides
     * the items' night form.
     */
    public final boolean canKeepWeather() {
        LocationInfo info = this.getLocationInfo();
        long millis = Clock.getCurrentTimeMs();
        return this.canKeepWeatherAt(millis, info);
    }

    /**
     * The calculator is stateful, so its time is set before computeSunPosition; any negative
     * elevation gives true, while zero or above gives false.
     */
    public final boolean canKeepWeatherAt(long millis, LocationInfo info) {
        this.dispatcher.setTime(millis);
        return this.dispatcher.computeSunPosition(info.getGeoPoint()).elevation < 0.0D;
    }

    /**
     * Maps intervalIndex to milliseconds, e.g. index 2 gives 3600000, the 1 h choice.
     */
    private final long getIntervalMillis() {
        return this.intervalMillis[this.intervalIndex];
    }


    /**
     * Rebinds the keep-time row: tapping it opens the chooser and its value text follows
     * intervalIndex, so it is rerun after each choice.
     */
    private final void updateKeepSection() {
        this.rootView.findViewById(R.id.keep_weather_section).setOnClickListener(view -> showIntervalDialog());
        View label = this.rootView.findViewById(R.id.keep_weather_label);
        ((TextView) label).setText(ErrorStrings.translate("Keep the weather for"));
        View view = this.rootView.findViewById(R.id.keep_weather_interval);
        ((TextView) view).setText(this.intervalLabels[this.intervalIndex]);
    }

    /**
     * Single-choice list of the three labels with the current one checked; a tap goes to
     * onIntervalChosen, which closes the list.
     */
    private final void showIntervalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setSingleChoiceItems(this.intervalLabels, this.intervalIndex,
                (dialog, which) -> onIntervalChosen(this, dialog, which));
        builder.create().show();
    }

    /**
     * Shows the item's description in the changed style, records its index, marks only this item
     * selected and refreshes the whole list.
     */
    private final void selectWeatherItem(WeatherItem item) {
        TextView view = this.getDescriptionView();
        if (view != null) {
            view.setText(item.getDescription());
        }

        view = this.getDescriptionView();
        if (view != null) {
            view.setGravity(1);
        }

        view = this.getDescriptionView();
        if (view != null) {
            view.setTypeface(null, 1);
        }

        int index = this.weatherItems.indexOf(item);
        // True only when the index differs from the previous one, so restoring the same index in
        // setupViews sets it to false.
        this.hasSelection = index != this.selectedIndex;
        this.selectedIndex = index;
        Logger.log("ReportWeatherDialogFragment", "selectWeatherItem: " + index);
        Iterator<WeatherItem> iterator = this.weatherItems.iterator();

        while (iterator.hasNext()) {
            WeatherItem other = iterator.next();
            boolean isSelected = other == item;
            other.setSelected(isSelected);
            // Send is enabled only when the loop meets the given item itself, compared by
            // identity.
            if (isSelected) {
                this.getSendButton().setEnabled(true);
            }
        }

        RecyclerView.Adapter adapter = this.getRecyclerView().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Clicking a new item selects and saves it, while clicking the selected one toggles it off;
     * e.g. with selectedIndex 2, a click on item 2 clears the selection, resets the reported
     * weather and calls ReportWeatherWorker's cancel.
     */
    private final void onWeatherItemClick(WeatherItem item) {
        int index = this.weatherItems.indexOf(item);
        boolean selected = index != this.selectedIndex;
        Logger.log("ReportWeatherDialogFragment", "onWeatherItemClick: " + index + ", selected=" + selected);
        if (selected) {
            this.selectWeatherItem(item);
            this.saveSelection();
        } else {
            this.clearSelection();
            WeatherManager.reportedWeather.reset();
            ReportWeatherWorker.Companion companion = ReportWeatherWorker.companion;
            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                companion.cancel(activity);
            }
        }
    }

    /**
     * Returns to the no-selection state: prompt restored, every item unmarked, index -1 and Send
     * disabled.
     */
    private final void clearSelection() {
        this.resetDescription();
        Iterator<WeatherItem> iterator = this.weatherItems.iterator();

        while (iterator.hasNext()) {
            iterator.next().setSelected(false);
        }

        RecyclerView.Adapter adapter = this.getRecyclerView().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        this.hasSelection = false;
        this.selectedIndex = -1;
        this.getSendButton().setEnabled(false);
    }

    /**
     * Send is enabled only with a selection, yet the index is checked again here and a negative
     * one throws.
     */
    private final void sendReport() {
        Analytics.Companion.logEvent("ugc_weather_send", null);
        int selection = this.selectedIndex;
        if (selection < 0) {
            throw new IllegalStateException("Selection must me positive or 0");
        } else {
            Logger.log("ReportWeatherDialogFragment", "onSend: " + selection);
            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                WeatherWorkerData data = new WeatherWorkerData();
                data.setWeather(this.weatherItems.get(selection).getId());
                data.setKeepWeatherMs(this.getIntervalMillis());
                // Counts each send in the user prefs before the work is enqueued.
                UserWeatherPrefs prefs = UserWeatherPrefs.instance;
                prefs.setReportCount(prefs.getReportCount() + 1L);
                LocationManager location = Host.getInstance().getModel().getLocationManager();
                // The report time is the current clock time, logged formatted below.
                data.setGmt(Clock.getCurrentTimeMs());
                // With a geo location the device coordinates and accuracy are sent with a null
                // locationId; otherwise the chosen location's coordinates are sent with NaN
                // accuracy and its id.
                if (location.isGeoLocation()) {
                    GeoLocation geoLocation = location.getGeoLocation();
                    data.setLatitude(geoLocation.getLatitude());
                    data.setLongitude(geoLocation.getLongitude());
                    data.setAltitude(geoLocation.getAltitude());
                    data.setAccuracy(geoLocation.getAccuracy());
                    data.setLocationId(null);
                } else {
                    String locationId = location.resolveId();
                    LocationInfo info = LocationInfoCollection.requireInfo(locationId);
                    data.setLatitude(info.getGeoPoint().getLatitude());
                    data.setLongitude(info.getGeoPoint().getLongitude());
                    data.setAltitude(info.getEarthPosition().getAltitude());
                    data.setAccuracy(Float.NaN);
                    data.setLocationId(locationId);
                }

                String gmt = String.valueOf(Clock.formatTime(data.getGmt()));
                CoordinateFormat.Companion formatter = CoordinateFormat.Companion;
                Logger.log("ReportWeatherDialogFragment", "\ngmt=" + gmt + "\nlat=" + formatter.format(data.getLatitude()) + "\nlon=" + formatter.format(data.getLongitude()) + "\naltitude=" + formatter.format(data.getAltitude()) + "\naccuracy=" + data.getAccuracy() + "\nlocationId=" + data.getLocationId());
                // Enqueued through the activity; sent becomes true only after this call returns.
                ReportWeatherWorker.companion.enqueue(activity, data);
                this.sent = true;
            }
        }
    }

    /**
     * Sends the report, stores the checkbox state and dismisses the dialog, which leads to
     * onDismiss and the external listener.
     */
    private static final void onSendClick(ReportWeatherDialogFragment fragment) {
        fragment.sendReport();
        CheckBox checkBox = (CheckBox) fragment.rootView.findViewById(R.id.show_weather_report_button);
        UserWeatherPrefs.instance.setShowReportButton(checkBox.isChecked());
        Dialog dialog = fragment.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Applies a chosen list position: stores the index and its milliseconds in prefs so setupViews
     * finds the same label next time, then refreshes the row and closes the list.
     */
    private static final void onIntervalChosen(ReportWeatherDialogFragment fragment, DialogInterface dialog, int index) {
        fragment.intervalIndex = index;
        UserWeatherPrefs.instance.setKeepWeatherMs(fragment.intervalMillis[index]);
        // A weather already picked is kept for the new time.
        fragment.saveSelection();
        fragment.updateKeepSection();
        dialog.dismiss();
    }

}
