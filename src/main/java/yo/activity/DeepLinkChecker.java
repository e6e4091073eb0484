package yo.activity;

import android.content.Intent;
import android.net.Uri;

import yo.host.settings.DebugConfig;

/**
 * Recognises app deep links: VIEW intents for a dynamic link on the app's own dynamic-link domain
 * (the one its shared links are made on).
 */
public final class DeepLinkChecker {
    private DeepLinkChecker() {
    }

    public static boolean isDeepLink(Intent intent) {
        Uri data = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || data == null || data.getHost() == null) {
            return false;
        }
        return data.getHost().equalsIgnoreCase(Uri.parse(DebugConfig.getFirebaseDomain()).getHost());
    }
}
