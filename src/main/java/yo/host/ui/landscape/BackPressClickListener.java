/*
 * Click listener that runs the back action of an activity it holds only weakly, so a view keeping
 * the listener does not keep that activity in memory. Once the activity has been collected, clicks
 * do nothing.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class BackPressClickListener implements View.OnClickListener {
    private final WeakReference<Activity> activityRef;

    public BackPressClickListener(@NotNull Activity activity) {
        super();
        this.activityRef = new WeakReference<>(activity);
    }

    public void onClick(@NotNull View view) {
        if (activityRef.get() == null) return;
        Activity activity = this.activityRef.get();
        Intrinsics.checkNotNull(activity);
        activity.onBackPressed();
    }
}
