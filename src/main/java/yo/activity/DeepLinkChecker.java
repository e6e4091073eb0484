package yo.activity;

import android.content.Intent;
import android.net.Uri;

/**
 * Recognises app deep links: VIEW intents for a dynamic link on a "page.link" domain.
 */
public final class DeepLinkChecker {
    private DeepLinkChecker() {
    }

    public static boolean isDeepLink(Intent intent) {
        Uri data = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || data == null || data.getHost() == null) {
            return false;
        }
        return data.getHost().endsWith(".page.link");
    }
}
