/*
 * Hosts StationsMapFragment in a full-screen container with the action bar hidden, and hands the
 * launching intent's extras to the fragment as its arguments.
 */
package yo.host.ui.weather.map;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import n.e.host.HostActivity;

import yo.app.R;
import yo.host.Host;

public final class StationsMapActivity extends HostActivity<StationsMapFragment> {
    public StationsMapActivity() {
        super(Host.getInstance().workDelegate, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.stations_map_activity);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    protected StationsMapFragment doCreateFragment(Bundle savedInstanceState) {
        // The intent's extras become the fragment's arguments, so anything the caller put on the
        // intent reaches the fragment unchanged.
        StationsMapFragment f = new StationsMapFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }
}
