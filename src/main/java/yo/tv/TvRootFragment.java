package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import yo.activity.BaseMainFragment;
import yo.app.R;

/**
 * Root of the TV screen (in TvActivity, or made by MainActivity on a TV). It holds the landing,
 * the TvFragment with the landscape, in its tv_content container and passes back presses and new
 * intents to it.
 */
public class TvRootFragment extends BaseMainFragment {
    private static final String LANDING_TAG = "landing";

    private TvFragment getLanding() {
        return (TvFragment) getChildFragmentManager().findFragmentByTag(LANDING_TAG);
    }

    /**
     * Shows the landing: anything stacked over it is popped; it is created the first time.
     */
    public void showLanding() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(LANDING_TAG) != null) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        fm.beginTransaction()
                .replace(R.id.tv_content, new TvFragment(), LANDING_TAG)
                .commitNow();
    }

    /**
     * True when the back press was used up by the landing (its organizer went back a step).
     */
    @Override
    public boolean handleBackPressed() {
        TvFragment landing = getLanding();
        return landing != null && landing.isOrganizerActive();
    }

    public boolean handleBack() {
        return handleBackPressed();
    }

    @Override
    public void handleIntent(Intent intent) {
        TvFragment landing = getLanding();
        if (landing != null) {
            landing.handleIntent(intent);
        }
    }

    public void handleNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * The landscape keeps running whatever the window focus.
     */
    @Override
    public void onVisibilityChanged(boolean hidden) {
    }

    /**
     * Nothing waits for the activity's post-resume on TV.
     */
    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tv_root_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a restore the fragment manager brings the landing back itself.
        if (savedInstanceState == null) {
            showLanding();
        }
    }
}
