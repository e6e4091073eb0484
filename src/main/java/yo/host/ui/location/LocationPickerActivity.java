package yo.host.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import n.e.host.HostActivity;
import rs.lib.mp.event.LibEventListener;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchFragment;
import yo.host.ui.location.organizer.LocationSelection;

/**
 * Lets another screen (the widget configurator) pick a location with the location organizer in
 * picker mode. The result is RESULT_OK with the "locationId" extra ("#home" for the home
 * location), or RESULT_CANCELED when the organizer closes without a choice.
 */
public class LocationPickerActivity extends HostActivity<LocationSearchFragment> {
    public static final String EXTRA_LOCATION_ID = "locationId";

    private final LibEventListener<LocationSelection> selectionListener = this::onLocationSelected;

    public LocationPickerActivity() {
        super(Host.getInstance().workDelegate, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    @Override
    protected LocationSearchFragment doCreateFragment(Bundle savedInstanceState) {
        LocationSearchFragment fragment = LocationSearchFragment.Companion.newPickerInstance();
        fragment.getController().onFinish.add(selectionListener);
        return fragment;
    }

    private void onLocationSelected(LocationSelection selection) {
        if (selection.locationId == null && !selection.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_LOCATION_ID, selection.home ? "#home" : selection.locationId);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
