package yo.activity;

import android.content.Intent;

import rs.lib.mp.Logger;

/**
 * Sees every intent MainFragment handles once the app is ready. Intents that arrive before start()
 * are kept and logged when it runs; after dispose() nothing is kept.
 */
public class IntentRouter {
    private MainFragment fragment;
    private Intent pendingIntent;
    private boolean started;

    public IntentRouter(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        started = true;
        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            onIntent(intent);
        }
    }

    public void onIntent(Intent intent) {
        if (fragment == null) {
            return;
        }
        if (!started) {
            pendingIntent = intent;
            return;
        }
        Logger.info("IntentRouter", "intent: action=" + intent.getAction() + ", external=" + LaunchIntent.isExternal(intent));
    }

    public void dispose() {
        pendingIntent = null;
        fragment = null;
    }
}
