/*
 * Activity that hosts the location properties screen: it sets its layout and creates the fragment,
 * handing the launching intent's extras over unchanged as the fragment's arguments. The string
 * constants are the extra keys that callers and the fragment share.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;

import n.e.host.HostActivity;

import yo.app.R;
import yo.host.Host;

public class LocationPropertiesActivity extends HostActivity<LocationPropertiesFragment> {
	public static final String CAN_DELETE = "canDelete";
	public static final String EXTRA_GLOBAL_LOCATION_CONTEXT = "globalLocationContext";
	public static final String EXTRA_HOME_LOCATION_CHANGED = "exta_location_changed";
	public static final String EXTRA_IS_DELETED = "isDeleted";
	public static final String EXTRA_IS_HOME = "extra_is_home";
	public static final String EXTRA_LOCATION_ID = "extra_location_id";
	public static final String EXTRA_LOCATION_RENAMED = "extra_location_renamed";

	public LocationPropertiesActivity() {
		// Uses the host's shared work delegate, and places the fragment in
		// R.id.fragment_container, which the layout set in doCreate must contain.
		super(Host.getInstance().workDelegate, R.id.fragment_container);
	}

	@Override
	protected void doCreate(Bundle bundle) {
		setContentView(R.layout.location_properties_activity);
	}

	@Override
	protected LocationPropertiesFragment doCreateFragment(Bundle bundle) {
		LocationPropertiesFragment locationPropertiesFragment = new LocationPropertiesFragment();
		// getExtras returns null when the intent carries no extras, and in that case the fragment
		// gets no arguments.
		locationPropertiesFragment.setArguments(getIntent().getExtras());
		return locationPropertiesFragment;
	}
}
