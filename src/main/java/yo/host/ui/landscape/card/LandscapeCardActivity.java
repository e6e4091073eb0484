/*
 * Hosts one LandscapeCardFragment inside R.id.fragment_container of the landscape_card_activity
 * layout. The launching intent's extras become the fragment's arguments.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import n.e.host.HostActivity;

import yo.app.R;
import yo.host.Host;

/**
 * Landscape view activity is used for viewing particular view.
 */
public final class LandscapeCardActivity extends HostActivity<LandscapeCardFragment> {

    public LandscapeCardActivity() {
        // Uses the Host singleton's work delegate, so Host.getInstance() must be available when
        // the activity is constructed.
        super(Host.getInstance().workDelegate, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }

    @Override
    protected LandscapeCardFragment doCreateFragment(Bundle savedInstanceState) {
        LandscapeCardFragment result = new LandscapeCardFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }
}
