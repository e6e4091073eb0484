/*
 * Opens a URL with an Android VIEW intent started from the application context.
 * SocialLinkClickListener posts one to the main thread for each accepted provider-button click.
 */
package yo.app.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import kotlin.jvm.functions.Function0;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;

public final class OpenUrlAction implements Function0 {
    public final String url;

    public OpenUrlAction(String url) {
        this.url = url;
    }

    @Override
    public final Object invoke() {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            AndroidApp.getInstance().getContext().startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // When no installed activity can handle the URI, the error is logged and the click has
            // no further effect.
            Logger.error(e);
        }
        catch (SecurityException e) {
            // A SecurityException from the launch is logged and swallowed the same way.
            Logger.error(e);
        }
        return null;
    }
}
