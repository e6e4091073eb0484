package yo.host;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.io.InputStream;

import lib.android.Platform;

import rs.lib.mp.Action;
import rs.lib.mp.AsyncResources;
import rs.lib.mp.locale.ErrorStrings;

/**
 * The host's resources as activities wait for them: ready once the host load task has finished.
 * It also loads the locale texts and follows configuration changes.
 */
public class HostResources extends AsyncResources {
    @Override
    public boolean isReady() {
        return Host.getInstance().isLoadFinished();
    }

    /**
     * Starts the host load if it has not begun; the action runs at once when the load is already
     * finished, otherwise when it finishes.
     */
    @Override
    public void onReady(Action action) {
        Host.getInstance().startLoad(() -> action.run());
    }

    public void loadLocale(InputStream input, String localeId) {
        ErrorStrings.loadLocale(input, localeId);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Platform.density = newConfig.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }
}
