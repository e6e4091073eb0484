/*
 * Shows weather stations as markers on a map and lets the user pick one. doCreateView inflates the
 * layout, sets up the bottom sheet, takes the activity-scoped StationsMapViewModel, registers
 * callbacks on it and creates the map view. onStart begins the map load once; when the map reports
 * ready, initMap positions the camera and asks the view model to load stations, which arrive
 * through live data and become markers. Marker and map clicks go to the view model, which answers
 * through the registered listeners to swap the selected marker, expand or collapse the details
 * sheet, move the camera, show an unlock dialog or finish with a result bundle.
 */
package yo.host.ui.weather.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Logger;
import lib.android.ui.view.util.ViewVisibilityUtils;
import rs.lib.android.bitmap.BitmapUtils;

import n.e.host.HostFragment;

import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.geo.LatLng;
import rs.lib.mp.map.MapView;
import rs.lib.mp.map.Marker;
import rs.lib.mp.map.MarkerOptions;
import rs.lib.mp.event.CallbackAdapter;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.ui.landscape.category2.Resource;
import yo.host.ui.weather.WeatherDialogs;
import yo.host.ui.weather.settings.StationItem;

public final class StationsMapFragment extends HostFragment {
    private BottomSheetBehavior<ViewGroup> bottomSheetBehavior;
    private View rootView;
    private StationsMapViewModel viewModel;
    /**
     * Set once loadMapAsync has been called, so later onStart calls do not start a second load for
     * this fragment instance.
     */
    private boolean mapLoadStarted;
    /**
     * Marker id to station item id, used by MarkerClickListener to turn a tapped marker back into
     * a station.
     */
    private final Map<String, String> markerStationIds = new LinkedHashMap();
    /**
     * Station item id to its ordinary marker, used to hide and show that marker while the station
     * is selected.
     */
    private final Map<String, Marker> markersByStation = new LinkedHashMap();
    private MapView mapView;
    /**
     * Marker drawn with the selected-station bitmap for the current selection; hidden, not
     * removed, when the selection ends.
     */
    private Marker selectedMarker;

    /**
     * Reads the container through rootView, so it may run only after doCreateView has assigned
     * rootView.
     */
    private final void initBottomSheet() {
        // consumes clicks on the sheet
        getStationDescriptionContainer().setOnClickListener(view -> {
        });
        BottomSheetBehavior<ViewGroup> bottomSheetBehaviorFrom = BottomSheetBehavior.from(getStationDescriptionContainer());
        Intrinsics.checkNotNullExpressionValue(bottomSheetBehaviorFrom, "from(stationDescription)");
        bottomSheetBehaviorFrom.addBottomSheetCallback(new BottomSheetListener());
        // The behavior must be stored before hideBottomSheet, which reads this field and throws if
        // it is still unset.
        this.bottomSheetBehavior = bottomSheetBehaviorFrom;
        // State 4 is BottomSheetBehavior.STATE_COLLAPSED, so the sheet starts collapsed until a
        // station is selected.
        hideBottomSheet();
    }

    /**
     * Keeps the current zoom and only pans; does nothing while no map view exists.
     */
    private final void moveMap(LatLng latLng) {
        MapView mapView = this.mapView;
        if (mapView != null) {
            // Passes the same false flag that initMap uses for its first camera move.
            mapView.moveCamera(latLng, mapView.getCameraPosition().getZoom(), false);
        }
    }

    /**
     * Called through VisibilityListener when the view model reports whether a station panel should
     * be shown.
     */
    private final void onSheetVisibilityChanged(boolean hasStation) {
        if (hasStation) {
            StationsMapViewModel stationsMapViewModel = this.viewModel;
            StationsMapViewModel stationsMapViewModel2 = null;
            if (stationsMapViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            } else {
                stationsMapViewModel2 = stationsMapViewModel;
            }
            StationItem selectedStation = stationsMapViewModel2.getSelectedStation();
            // If the view model reports a station but has no selected one, nothing changes on
            // screen.
            if (selectedStation != null) {
                showStationDetails(selectedStation);
                return;
            }
            return;
        }
        // Collapsing the sheet and removing the details fragment together keep stale weather
        // details from showing under a collapsed sheet.
        hideBottomSheet();
        removeDetails();
    }

    /**
     * Expands the sheet, fills the title, summary and button from the station, then puts a fresh
     * details fragment into the sheet.
     */
    private final void showStationDetails(final StationItem station) {
        BottomSheetBehavior<ViewGroup> bottomSheetBehavior = this.bottomSheetBehavior;
        BottomSheetBehavior<ViewGroup> bottomSheetBehavior2 = null;
        if (bottomSheetBehavior == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bottomSheetBehavior");
            bottomSheetBehavior = null;
        }
        // State 3 is BottomSheetBehavior.STATE_EXPANDED; setState is called only when the sheet is
        // not already expanded.
        if (bottomSheetBehavior.getState() != 3) {
            BottomSheetBehavior<ViewGroup> bottomSheetBehavior3 = this.bottomSheetBehavior;
            if (bottomSheetBehavior3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bottomSheetBehavior");
            } else {
                bottomSheetBehavior2 = bottomSheetBehavior3;
            }
            bottomSheetBehavior2.setState(3);
        }
        // Throws IllegalStateException if the fragment is detached, since the icon and padding
        // need the activity's resources.
        final Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }
        TextView textView = (TextView) getStationDescriptionContainer().findViewById(R.id.title);
        // Title joins name and note, e.g. name "X" and note "Y" give "X (Y)".
        textView.setText(station.getNameText() + " (" + station.getNote() + ")");
        textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_settings_input_antenna_24), null, null, null);
        textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin));
        ((TextView) getStationDescriptionContainer().findViewById(R.id.summary)).setText(station.getDistanceText());
        Button button = (Button) getStationDescriptionContainer().findViewById(R.id.button);
        button.setText(ErrorStrings.get("Select"));
        // The listener captures this station, so a later selection installs a new listener for its
        // own station.
        button.setOnClickListener(view -> StationsMapFragment.onSelectButtonClick(this, station, view));
        WeatherDetailsFragment weatherDetailsFragment = new WeatherDetailsFragment();
        weatherDetailsFragment.setArguments(getArguments());
        // replace swaps out any earlier details fragment in the container, so repeated selections
        // leave one fragment there; it receives this fragment's own arguments.
        getChildFragmentManager().beginTransaction().replace(R.id.weather_fragment, weatherDetailsFragment).commit();
    }

    /**
     * Hands the chosen station to the view model; the view model's station-open callback leads to
     * ResultListener and finishWithResult.
     */
    private static final void onSelectButtonClick(StationsMapFragment fragment, StationItem station, View view) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(station, "station");
        StationsMapViewModel stationsMapViewModel = fragment.viewModel;
        if (stationsMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel = null;
        }
        stationsMapViewModel.openStation(station);
    }

    /**
     * Does nothing when no details fragment is in the container, so it can be called on every
     * hide.
     */
    private final void removeDetails() {
        WeatherDetailsFragment detailsFragment = getDetailsFragment();
        if (detailsFragment != null) {
            getChildFragmentManager().beginTransaction().remove(detailsFragment).commit();
        }
    }

    /**
     * While a station is selected its ordinary marker is hidden and a separate selected-style
     * marker is drawn at its position; deselecting reverses this.
     */
    private final void onStationSelectionChange(StationItem station, boolean selected) {
        Logger.info("StationsMapFragment", "onStationSelectionChange: " + station.getItemId() + ", selected=" + selected);
        if (selected) {
            MapView mapView = this.mapView;
            if (mapView == null) {
                // Without a map view, or below without a context or bitmap, it returns before
                // touching the ordinary marker, so that marker stays visible.
                return;
            }
            LatLng latLng = new LatLng(station.getLatitude(), station.getLongitude());
            Context context = getContext();
            Bitmap bitmapLoadBitmap = context == null ? null : BitmapUtils.loadBitmap(context, R.drawable.ic_station_marker_selected);
            if (bitmapLoadBitmap == null) {
                return;
            }
            // Each selection adds a new marker and keeps only the latest one in selectedMarker.
            this.selectedMarker = mapView.addMarkerFromBitmap(new MarkerOptions(bitmapLoadBitmap, latLng, 1.0f));
        } else {
            Marker marker = this.selectedMarker;
            if (marker != null) {
                // On deselection the selected-style marker is hidden before the ordinary one is
                // shown again.
                marker.setVisible(false);
            }
        }
        Marker stationMarker = this.markersByStation.get(station.getItemId());
        // Stations without an ordinary marker, e.g. those not yet drawn by showStations, need no
        // visibility change.
        if (stationMarker == null) {
            return;
        }
        // selected=true hides the ordinary marker and selected=false shows it, so exactly one
        // style is visible for that station.
        stationMarker.setVisible(!selected);
    }

    /**
     * Runs only once the map is ready, so camera, style, listeners and markers have a live map to
     * act on.
     */
    private final void initMap() {
        // Centre comes from the activity intent extras extra_lat and extra_long, with fixed
        // defaults when either is absent.
        LatLng latLng = new LatLng(requireActivity().getIntent().getDoubleExtra("extra_lat", 40.705311d), requireActivity().getIntent().getDoubleExtra("extra_long", -74.2581954d));
        MapView mapView = this.mapView;
        if (mapView == null) {
            return;
        }
        // The night style is loaded only when the night-mode resource flag is true; otherwise the
        // map keeps its default style.
        if (getResources().getBoolean(R.bool.isNightMode)) {
            mapView.loadStyle(R.raw.mapstyle_night);
        }
        mapView.setOnMapClickListener(new MapClickListener());
        // Initial zoom is 10.57, and moveMap later keeps whatever zoom the user has set.
        mapView.moveCamera(latLng, 10.57f, false);
        LatLng latLng2 = new LatLng(latLng.getLatitude(), latLng.getLongitude());
        // The blue marker is added at the start location but not to markerStationIds, so clicking
        // it is not treated as a station.
        mapView.addMarkerFromResource(new MarkerOptions(R.drawable.ic_map_marker_blue, latLng2, 0.9f));
        mapView.getUISettings().setZoomControlsEnabled(true);
        mapView.setOnMarkerClickListener(new MarkerClickListener());
        StationsMapViewModel stationsMapViewModel = this.viewModel;
        if (stationsMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel = null;
        }
        // Stations are requested only after the map is ready, so showStations runs against an
        // initialised map.
        stationsMapViewModel.startStationsLoad();
    }

    /**
     * A click anywhere on the map clears the current station selection through the view model.
     */
    private final class MapClickListener extends Lambda<Unit> implements Function1<LatLng, Unit> {
        public void onMapClick(LatLng it) {
            Intrinsics.checkNotNullParameter(it, "it");
            StationsMapViewModel stationsMapViewModel = StationsMapFragment.this.viewModel;
            if (stationsMapViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                stationsMapViewModel = null;
            }
            stationsMapViewModel.resetSelection();
        }

        @Override
        public Unit invoke(LatLng it) {
            onMapClick(it);
            return Unit.INSTANCE;
        }

        MapClickListener() {
            super(1);
        }
    }

    /**
     * Turns a tapped marker into a station selection in the view model.
     */
    private final class MarkerClickListener extends Lambda<Boolean> implements Function1<Marker, Boolean> {
        MarkerClickListener() {
            super(1);
        }

        public boolean onMarkerClick(Marker marker) {
            Intrinsics.checkNotNullParameter(marker, "marker");
            StationsMapViewModel stationsMapViewModel = null;
            String stationId = StationsMapFragment.this.markerStationIds.get(marker.getId());
            if (stationId == null) {
                // Returns false for markers that are not stations, such as the start-location
                // marker, leaving the click unhandled.
                return false;
            }
            StationsMapFragment stationsMapFragment = StationsMapFragment.this;
            StationsMapViewModel stationsMapViewModel2 = stationsMapFragment.viewModel;
            if (stationsMapViewModel2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            } else {
                stationsMapViewModel = stationsMapViewModel2;
            }
            stationsMapViewModel.selectStation(stationId);
            // true reports the click as handled after the view model has been told which station
            // was tapped.
            return true;
        }

        @Override
        public Boolean invoke(Marker marker) {
            return onMarkerClick(marker);
        }
    }

    /**
     * Receives the map view's readiness flag; only an explicit true runs initMap, while null or
     * false is ignored.
     */
    private final class MapReadyListener extends Lambda<Unit> implements Function1<Boolean, Unit> {
        public final void onMapReady(Boolean bool) {
            if (bool != null && bool.booleanValue()) {
                StationsMapFragment.this.initMap();
            }
        }

        @Override
        public Unit invoke(Boolean bool) {
            onMapReady(bool);
            return Unit.INSTANCE;
        }

        MapReadyListener() {
            super(1);
        }
    }

    /**
     * Attached in initBottomSheet; neither callback does more than check its view argument for
     * null.
     */
    public final class BottomSheetListener extends BottomSheetBehavior.BottomSheetCallback {
        BottomSheetListener() {
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            Intrinsics.checkNotNullParameter(bottomSheet, "bottomSheet");
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            Intrinsics.checkNotNullParameter(bottomSheet, "bottomSheet");
        }
    }

    /**
     * Back presses go to the view model; its dismissSelection result tells the host whether the
     * press was consumed.
     */
    @Override
    public boolean doBackPressed() {
        StationsMapViewModel stationsMapViewModel = this.viewModel;
        if (stationsMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel = null;
        }
        return stationsMapViewModel.dismissSelection();
    }

    /**
     * Order matters here: rootView first for initBottomSheet, then the view model and all its
     * callbacks, then the map view, and last onViewCreated so any events it triggers find the
     * listeners in place.
     */
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // A null container throws IllegalStateException, because the layout is inflated with the
        // container's inflater.
        if (container == null) {
            throw new IllegalStateException("Required value was null.");
        }
        View view = ViewVisibilityUtils.getInflater(container).inflate(R.layout.stations_map_fragment, container, false);
        Intrinsics.checkNotNullExpressionValue(view, "container.inflater.inflate(R.layout.stations_map_fragment, container, false)");
        this.rootView = view;
        initBottomSheet();
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Scoped to the activity, so the view model and its state are shared with the activity and
        // kept when this fragment's view is recreated.
        StationsMapViewModel stationsMapViewModel = (StationsMapViewModel) ViewModelProviders.of(activity).get(StationsMapViewModel.class);
        this.viewModel = stationsMapViewModel;
        if (stationsMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel = null;
        }
        // Observed with the fragment as lifecycle owner; each change goes to
        // onStationsDataChanged.
        stationsMapViewModel.getStationsData().observe(this, resource -> StationsMapFragment.onStationsDataChanged(this, resource));
        StationsMapViewModel stationsMapViewModel2 = this.viewModel;
        if (stationsMapViewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel2 = null;
        }
        stationsMapViewModel2.setOnTaskFinished(new PositionListener());
        StationsMapViewModel stationsMapViewModel3 = this.viewModel;
        if (stationsMapViewModel3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel3 = null;
        }
        stationsMapViewModel3.setOnPanelVisibilityChanged(new VisibilityListener());
        StationsMapViewModel stationsMapViewModel4 = this.viewModel;
        if (stationsMapViewModel4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel4 = null;
        }
        stationsMapViewModel4.setOnStationPanelChanged(new StationSelectionListener());
        StationsMapViewModel stationsMapViewModel5 = this.viewModel;
        if (stationsMapViewModel5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel5 = null;
        }
        stationsMapViewModel5.setOnLicenseRequired(new OpenWeatherAction(activity));
        StationsMapViewModel stationsMapViewModel6 = this.viewModel;
        if (stationsMapViewModel6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel6 = null;
        }
        stationsMapViewModel6.setOnStationOpen(new ResultListener());
        // The map view comes from the host's map factory and fills the R.id.map container.
        MapView mapViewF = Host.getInstance().mapFactory.create(activity);
        this.mapView = mapViewF;
        mapViewF.createMapFragment(R.id.map);
        // Readiness reaches MapReadyListener, which starts initMap; the load itself begins later,
        // in onStart.
        mapViewF.onMapReady.add(CallbackAdapter.of(new MapReadyListener()));
        StationsMapViewModel stationsMapViewModel7 = this.viewModel;
        if (stationsMapViewModel7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel7 = null;
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            // The fragment requires arguments; without them creating the view throws
            // IllegalStateException.
            throw new IllegalStateException("Required value was null.");
        }
        stationsMapViewModel7.onViewCreated(arguments);
        View rootView = this.rootView;
        if (rootView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            return null;
        }
        return rootView;
    }

    /**
     * Null resources from the live data are ignored; others go to handleStationsUpdate.
     */
    private static final void onStationsDataChanged(StationsMapFragment fragment, Resource<List<StationItem>> resource) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        if (resource != null) {
            fragment.handleStationsUpdate(resource);
        }
    }

    /**
     * The map is loaded at most once, but mapView.onStart and the license check run on every
     * start.
     */
    @Override
    public void onStart() {
        super.onStart();
        boolean canLoadMap = checkMapService();
        if (!this.mapLoadStarted) {
            // A load starts only when a map view exists and checkMapService returned true;
            // mapLoadStarted is then set so later starts skip it.
            if (canLoadMap) {
                MapView mapView = this.mapView;
                if (mapView != null) {
                    mapView.loadMapAsync();
                    this.mapLoadStarted = true;
                }
            }
        }
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onStart();
        }
        StationsMapViewModel stationsMapViewModel = this.viewModel;
        if (stationsMapViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            stationsMapViewModel = null;
        }
        stationsMapViewModel.checkLicenseChange();
    }

    /**
     * When the map service is unavailable it shows the map view's error dialog; the result is
     * false only if no map view has been created.
     */
    private final boolean checkMapService() {
        MapView mapView = this.mapView;
        if (mapView == null) {
            return false;
        }
        if (mapView.isMapServiceAvailable()) {
            return true;
        }
        mapView.showErrorDialog();
        return true;
    }

    /**
     * Copies the bundle into an empty intent and finishes with -1, which is Activity.RESULT_OK.
     */
    private final void finishWithResult(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        finishWithResult(-1, intent);
    }

    /**
     * Registered as the view model's task-finished callback; each reported position pans the map
     * there at the current zoom.
     */
    public final class PositionListener extends Lambda<Unit> implements Function1<LatLng, Unit> {
        public void onPositionChanged(LatLng pos) {
            Intrinsics.checkNotNullParameter(pos, "pos");
            StationsMapFragment.this.moveMap(pos);
        }

        @Override
        public Unit invoke(LatLng pos) {
            onPositionChanged(pos);
            return Unit.INSTANCE;
        }

        PositionListener() {
            super(1);
        }
    }

    /**
     * Looks the view up on each call and throws if rootView has not been assigned yet.
     */
    private final ProgressBar getProgressBar() {
        View view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            view = null;
        }
        View viewFindViewById = view.findViewById(R.id.progress);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "rootView.findViewById(R.id.progress)");
        return (ProgressBar) viewFindViewById;
    }

    /**
     * Same lookup rule as getProgressBar; this container holds the bottom sheet's title, summary,
     * button and details fragment.
     */
    private final ViewGroup getStationDescriptionContainer() {
        View view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            view = null;
        }
        View viewFindViewById = view.findViewById(R.id.station_description_container);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "rootView.findViewById(R.id.station_description_container)");
        return (ViewGroup) viewFindViewById;
    }

    /**
     * Returns null when no details fragment is in the sheet's container.
     */
    private final WeatherDetailsFragment getDetailsFragment() {
        return (WeatherDetailsFragment) getChildFragmentManager().findFragmentById(R.id.weather_fragment);
    }

    /**
     * The progress bar tracks isLoading on every update; an error shows a toast instead of drawing
     * markers.
     */
    private final void handleStationsUpdate(Resource<List<StationItem>> resource) {
        Logger.info("StationsMapFragment", Intrinsics.stringPlus("handleStationsUpdate: ", resource));
        ViewVisibilityUtils.setVisible(getProgressBar(), resource.isLoading());
        if (resource.isError()) {
            // Toast duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(getActivity(), ErrorStrings.get("Error"), 1).show();
        } else if (resource.hasData()) {
            List<StationItem> data = resource.getData();
            // A resource that claims data but returns a null list changes nothing on the map.
            if (data == null) {
                return;
            }
            showStations(data);
        }
    }

    /**
     * Draws one marker per station and records it in both marker maps so clicks and selections can
     * find it.
     */
    private final void showStations(List<StationItem> list) {
        Logger.info("StationsMapFragment", Intrinsics.stringPlus("showStations: count=", Integer.valueOf(list.size())));
        Context context = getContext();
        Bitmap bitmapLoadBitmap = context == null ? null : BitmapUtils.loadBitmap(context, R.drawable.ic_station_marker);
        // Both marker bitmaps must load, otherwise no station is drawn at all.
        if (bitmapLoadBitmap == null) {
            return;
        }
        Context context2 = getContext();
        Bitmap bitmapLoadBitmap2 = context2 == null ? null : BitmapUtils.loadBitmap(context2, R.drawable.ic_station_marker_premium);
        if (bitmapLoadBitmap2 == null) {
            return;
        }
        for (StationItem stationItem : list) {
            // Access state is read for each station; with premiumStations true, an Aeris station
            // and no unlimited access, the premium bitmap is chosen, and any other combination
            // uses the ordinary one.
            UnlimitedAccessManager unlimitedAccessManager = Host.getInstance().getSettings().getUnlimitedAccessManager();
            // premium marker only for premium stations the user has not unlocked
            MarkerOptions markerOptions = new MarkerOptions((!DebugConfig.premiumStations || !stationItem.isAeris() || unlimitedAccessManager.getUnlimited()) ? bitmapLoadBitmap : bitmapLoadBitmap2, new LatLng(stationItem.getLatitude(), stationItem.getLongitude()), 1.0f);
            MapView mapView = this.mapView;
            if (mapView != null) {
                Marker marker_MapView = mapView.addMarkerFromBitmap(markerOptions);
                // A marker the map view fails to create is skipped and left out of both maps.
                if (marker_MapView == null) {
                } else {
                    // Keyed by station id, so a later update for the same station overwrites its
                    // entries in both maps.
                    this.markersByStation.put(stationItem.getItemId(), marker_MapView);
                    this.markerStationIds.put(marker_MapView.getId(), stationItem.getItemId());
                }
            }
        }
    }

    private final void hideBottomSheet() {
        BottomSheetBehavior<ViewGroup> bottomSheetBehavior = this.bottomSheetBehavior;
        if (bottomSheetBehavior == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bottomSheetBehavior");
            bottomSheetBehavior = null;
        }
        // 4 is STATE_COLLAPSED; throws if initBottomSheet has not stored the behavior yet.
        bottomSheetBehavior.setState(4);
    }

    /**
     * Registered as the view model's panel-visibility callback and forwards the flag to
     * onSheetVisibilityChanged.
     */
    public final class VisibilityListener extends Lambda<Unit> implements Function1<Boolean, Unit> {
        public void onVisibilityChanged(boolean hasStation) {
            StationsMapFragment.this.onSheetVisibilityChanged(hasStation);
        }

        @Override
        public Unit invoke(Boolean hasStation) {
            onVisibilityChanged(hasStation);
            return Unit.INSTANCE;
        }

        VisibilityListener() {
            super(1);
        }
    }

    /**
     * Registered as the view model's station-panel callback and forwards the station and selected
     * flag to onStationSelectionChange.
     */
    public final class StationSelectionListener extends Lambda<Unit> implements Function2<StationItem, Boolean, Unit> {
        public void onStationSelected(StationItem station, boolean selected) {
            Intrinsics.checkNotNullParameter(station, "station");
            StationsMapFragment.this.onStationSelectionChange(station, selected);
        }

        @Override
        public Unit invoke(StationItem station, Boolean selected) {
            onStationSelected(station, selected);
            return Unit.INSTANCE;
        }

        StationSelectionListener() {
            super(2);
        }
    }

    /**
     * Registered as the license-required callback; it holds the activity captured in doCreateView
     * and shows the unlock dialog on it.
     */
    private final class OpenWeatherAction extends Lambda<Unit> implements Function0<Unit> {
        final FragmentActivity activity;

        public void showUnlockDialog() {
            WeatherDialogs.INSTANCE.showUnlockDialog(this.activity);
        }

        public OpenWeatherAction(FragmentActivity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public Unit invoke() {
            showUnlockDialog();
            return Unit.INSTANCE;
        }
    }

    /**
     * Registered as the station-open callback; a null bundle throws IllegalStateException,
     * otherwise the activity finishes with that bundle as its result.
     */
    private final class ResultListener extends Lambda<Unit> implements Function1<Bundle, Unit> {
        public void onResult(Bundle bundle) {
            if (bundle == null) {
                throw new IllegalStateException("Required value was null.");
            }
            StationsMapFragment.this.finishWithResult(bundle);
        }

        @Override
        public Unit invoke(Bundle bundle) {
            onResult(bundle);
            return Unit.INSTANCE;
        }

        ResultListener() {
            super(1);
        }
    }
}
