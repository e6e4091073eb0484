/*
 * A Kotlin one-argument function adapter. It casts its argument to an Intent, asks the held
 * fragment to start that activity asynchronously and returns null.
 */
package yo.host.ui.landscape;

import android.content.Intent;

import kotlin.jvm.functions.Function1;

public final class OrganizerIntentCallback implements Function1 {
    public final LandscapeOrganizerFragment fragment;

    public OrganizerIntentCallback(LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        this.fragment.startActivityAsync((Intent) obj);
        return null;
    }
}
