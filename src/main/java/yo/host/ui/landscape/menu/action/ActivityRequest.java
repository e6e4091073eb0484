/*
 * Activity request for an action: an id, optional extras, and a uri that no constructor sets.
 */
package yo.host.ui.landscape.menu.action;

import android.net.Uri;
import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ActivityRequest {
    public int actionId;
    public Bundle extras;
    public Uri uri;

    public ActivityRequest(int i, Bundle bundle) {
        this.actionId = i;
        this.extras = bundle;
    }

    public ActivityRequest() {
        this(0, null, 3, null);
    }

    /**
     * Mask bit 1 forces the id to 0 and mask bit 2 forces extras to null; the no-argument
     * constructor passes 3.
     */
    public ActivityRequest(int i, Bundle bundle, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? 0 : i, (mask & 2) != 0 ? null : bundle);
    }
}
