// Stand-in for Firebase Dynamic Links' ShortDynamicLink (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * A short link made by the Dynamic Links service and its preview page.
 */
public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();

    /**
     * Path suffix kinds: UNGUESSABLE (17 characters) or SHORT (as short as possible).
     */
    @interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }
}
