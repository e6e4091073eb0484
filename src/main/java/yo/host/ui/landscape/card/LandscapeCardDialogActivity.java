/*
 * Builds the same content as LandscapeCardActivity: it inflates landscape_card_activity and
 * creates a LandscapeCardFragment whose arguments are the launching intent's extras.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import n.e.host.HostActivity;

import yo.app.R;
import yo.host.Host;

public final class LandscapeCardDialogActivity extends HostActivity<LandscapeCardFragment> {

    public LandscapeCardDialogActivity() {
        super(Host.getInstance().workDelegate, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }

    @Override
    protected LandscapeCardFragment doCreateFragment(Bundle savedInstanceState) {
        LandscapeCardFragment result = new LandscapeCardFragment();
        // When the intent carries no extras, getExtras() returns null and the fragment gets no
        // arguments.
        result.setArguments(getIntent().getExtras());
        return result;
    }
}
