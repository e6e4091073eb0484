/*
 * Builds preference screens only after the host is ready, and gives subclasses a single hook,
 * onPreferencesCreated, for that. onCreate decides readiness once: a host that is not a
 * HostActivity counts as ready, and a HostActivity counts as ready only when its async resources
 * report loaded. The change and click listener methods default to doing nothing, and list dividers
 * are removed after the view is built.
 */
package yo.host.ui.options;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import n.e.host.HostActivity;

/**
 * Base for preference screens that skips building preferences until a HostActivity host has loaded
 * its async resources.
 */
abstract public class BasePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Snapshot taken once in onCreate and not recomputed, so a host that finishes loading later
     * does not cause onPreferencesCreated to run.
     */
    private boolean activityReady;

    public BasePreferenceFragment() {
        this.setRetainInstance(false);
    }

    /**
     * Hosts that are not a HostActivity, including a null activity, count as ready.
     */
    private boolean isActivityReady() {
        return !(this.getActivity() instanceof HostActivity) ? true : this.getActivity() != null && ((HostActivity)this.getActivity()).getAsyncResources().isLoaded();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityReady = this.isActivityReady();
        if (this.activityReady) {
            this.onPreferencesCreated(savedInstanceState);
        }

    }

    protected abstract void onPreferencesCreated(Bundle savedInstanceState);

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false makes the preference framework reject the new value; subclasses override
        // this to accept changes.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A colour of zero and a height of zero together hide the dividers between preference
        // rows.
        this.setDivider(new ColorDrawable(0));
        this.setDividerHeight(0);
        return view;
    }

    /**
     * Left empty because preferences are built in onPreferencesCreated, which runs only when the
     * host is ready.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
