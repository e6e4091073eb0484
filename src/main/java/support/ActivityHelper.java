package support;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity a screen is attached to, without holding it past its life.
 */
public final class ActivityHelper {
	private WeakReference<Activity> activityRef;

	public void attach(Activity activity) {
		activityRef = new WeakReference<>(activity);
	}
}
