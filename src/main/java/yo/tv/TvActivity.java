/*
 * Hosts the TV root fragment and routes back presses and new intents to it. The layout must supply
 * a TvRootFragment under tv_root_fragment, or the casts and calls below fail.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import lib.android.DeviceProfile;

import yo.app.R;

public class TvActivity extends FragmentActivity {

    /**
     * Marks the device as TV at construction, before onCreate inflates any fragment that checks
     * the flag.
     */
    public TvActivity() {
        DeviceProfile.setTv(true);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        TvRootFragment fragment = (TvRootFragment) fm.findFragmentById(R.id.tv_root_fragment);
        // The fragment handles back first; only when it declines does the default back behavior
        // run.
        if (!fragment.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FragmentManager fm = getSupportFragmentManager();
        TvRootFragment fragment = (TvRootFragment) fm.findFragmentById(R.id.tv_root_fragment);
        fragment.handleNewIntent(intent);
    }
}
