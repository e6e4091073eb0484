package yo.host.ui.weather.map;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.lib.mp.geo.LatLng;
import rs.lib.mp.map.MapView;
import rs.lib.mp.map.Marker;
import rs.lib.mp.map.MarkerOptions;

/**
 * Stand-in for the Google Maps map of the stations screen (the maps SDK is not served here): a
 * plain grey panel in the map container, with no tiles. The map is always "available" and ready
 * as soon as it is loaded; markers, camera and clicks are kept in memory only (clickMarker plays
 * a tap on a marker).
 */
public final class StandInMapView extends MapView {
    /** Creates stand-in maps; the host's map factory. */
    public static final MapViewFactory FACTORY = new MapViewFactory() {
        @Override
        public MapView create(FragmentActivity activity) {
            return new StandInMapView(activity);
        }
    };

    private final FragmentActivity activity;
    private final List<StandInMarker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0d, 0.0d), 0.0f);
    private Function1<? super LatLng, Unit> mapClickListener;
    private Function1<? super Marker, Boolean> markerClickListener;

    public StandInMapView(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void createMapFragment(int containerId) {
        this.activity.getSupportFragmentManager().beginTransaction().replace(containerId, new PanelFragment()).commit();
    }

    @Override
    public void loadMapAsync() {
        this.onMapReady.dispatch(true);
    }

    @Override
    public void onStart() {
    }

    @Override
    public boolean isMapServiceAvailable() {
        return true;
    }

    @Override
    public void showErrorDialog() {
    }

    @Override
    public void loadStyle(int rawResId) {
    }

    @Override
    public void setOnMapClickListener(Function1<? super LatLng, Unit> listener) {
        this.mapClickListener = listener;
    }

    @Override
    public void setOnMarkerClickListener(Function1<? super Marker, Boolean> listener) {
        this.markerClickListener = listener;
    }

    @Override
    public void moveCamera(LatLng target, float zoom, boolean animate) {
        this.camera = new CameraPosition(target, zoom);
    }

    @Override
    public CameraPosition getCameraPosition() {
        return this.camera;
    }

    @Override
    public Marker addMarkerFromBitmap(MarkerOptions options) {
        return addMarker(options);
    }

    @Override
    public Marker addMarkerFromResource(MarkerOptions options) {
        return addMarker(options);
    }

    public List<? extends Marker> getMarkers() {
        return this.markers;
    }

    /** A tap on the marker: true when the click listener handled it. */
    public boolean clickMarker(Marker marker) {
        Function1<? super Marker, Boolean> listener = this.markerClickListener;
        return listener != null && listener.invoke(marker);
    }

    /** A tap on the map outside the markers. */
    public void clickMap(LatLng position) {
        Function1<? super LatLng, Unit> listener = this.mapClickListener;
        if (listener != null) {
            listener.invoke(position);
        }
    }

    private Marker addMarker(MarkerOptions options) {
        StandInMarker marker = new StandInMarker("m" + this.markers.size(), options);
        this.markers.add(marker);
        return marker;
    }

    public static final class StandInMarker extends Marker {
        private final String id;
        public final MarkerOptions options;
        public boolean visible = true;

        StandInMarker(String id, MarkerOptions options) {
            this.id = id;
            this.options = options;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /** The grey panel standing where the map would be. */
    public static final class PanelFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
            View view = new View(inflater.getContext());
            view.setBackgroundColor(Color.LTGRAY);
            return view;
        }
    }
}
