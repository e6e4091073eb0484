/*
 * Hosts the landscape organizer fragment and turns a result published by its view model into the
 * activity result. The fragment gets the activity's intent extras as arguments; once it is
 * attached, the activity observes the view model's card loader, and on each value it writes that
 * value's extras into an intent, maps its index to a result code and finishes. When the fragment
 * already exists, as after recreation, doCreate subscribes directly, because the attach listener
 * is added only to a freshly built fragment.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import n.e.host.HostActivity;

import rs.lib.mp.event.LibEventListener;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.LandscapeExtras;

public class LandscapeOrganizerActivity extends HostActivity<LandscapeOrganizerFragment> {

    private LandscapeOrganizerViewModel viewModel;

    public LandscapeOrganizerActivity() {
        super(Host.getInstance().workDelegate, R.id.fragment_placeholder);
    }

    private int resultCodeOf (LandscapeExtras result) {
        // Index 10 maps to RESULT_OK and 11 to RESULT_CANCELED; any other index is returned
        // unchanged as the result code.
        int code = result.index;
        if (code == 10) {
            code = RESULT_OK;
        } else if (code == 11) {
            code = RESULT_CANCELED;
        }
        return code;
    }

    private void onFragmentAttached (Fragment fragment) {
        observeViewModel(fragment);
    }

    private void onResultChanged (LandscapeExtras result) {
        buildResult(result);
    }

    private void observeViewModel (Fragment fragment) {
        // Scoped to the fragment and observed with the fragment as lifecycle owner, so updates
        // stop when the fragment is destroyed.
        viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
        viewModel.getCardLoader().observe(fragment, this::onResultChanged);
    }

    private void buildResult(LandscapeExtras result) {
        Intent intent = new Intent();
        result.writeExtras(intent);
        setResultAndFinish(resultCodeOf(result), intent);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);

        FragmentManager fc = getSupportFragmentManager();
        Fragment fragment = fc.findFragmentById(R.id.fragment_placeholder);
        if (fragment != null) {
            observeViewModel(fragment);
        }
    }

    @Override
    protected LandscapeOrganizerFragment doCreateFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment result = new LandscapeOrganizerFragment();
        result.setArguments(getIntent().getExtras());
        result.onAttached.add((LibEventListener<Fragment>) this::onFragmentAttached);
        return result;
    }

    protected void setResultAndFinish(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
