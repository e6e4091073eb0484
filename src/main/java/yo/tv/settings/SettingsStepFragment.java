package yo.tv.settings;

import androidx.leanback.app.GuidedStepFragment;

/**
 * A settings step that may keep the back key to itself (for example to ask first) and can close
 * itself once the question is answered.
 */
public class SettingsStepFragment extends GuidedStepFragment {

    /**
     * Returns true when the step consumed the back key; by default it does not.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Leaves this step, going back to the one it was added over.
     */
    protected void close() {
        getFragmentManager().popBackStack();
    }
}
