package yo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.locale.ErrorStrings;

import yo.host.Permissions;

/**
 * Asks for runtime permissions on behalf of an activity or a fragment and routes the answer back
 * to the callback given with the request. The owner forwards its onRequestPermissionsResult here
 * for the request codes this controller issued (isOwnRequest). Permissions that are all granted
 * already are answered at once, without asking.
 */
public class PermissionUiController {
	private Activity activity;
	private Fragment fragment;
	private final Map<Integer, PermissionCallback> callbacks = new HashMap<>();
	private AlertDialog dialog;

	public PermissionUiController(Activity activity) {
		this.activity = activity;
	}

	public PermissionUiController(Fragment fragment) {
		this.fragment = fragment;
	}

	public Activity getActivity() {
		if (fragment != null) {
			return fragment.getActivity();
		}
		return activity;
	}

	/**
	 * A request with the code of one still waiting replaces that request's callback.
	 */
	public void requestPermissions(int requestCode, String[] permissions, PermissionCallback callback) {
		Activity activity = getActivity();
		int[] results = new int[permissions.length];
		boolean granted = true;
		for (int i = 0; i < permissions.length; i++) {
			results[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
			if (results[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			if (callback != null) {
				callback.onResult(results);
			}
			return;
		}
		callbacks.put(requestCode, callback);
		if (fragment != null) {
			fragment.requestPermissions(permissions, requestCode);
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	public void requestPermission(int requestCode, String[] permissions, PermissionCallback callback) {
		requestPermissions(requestCode, permissions, callback);
	}

	/**
	 * Explains why the location is needed (title and message) and asks for location access when
	 * the user agrees. Cancelling the explanation asks nothing.
	 */
	public void requestPermission(int requestCode, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ErrorStrings.get("Allow"), (d, which) -> {
			dialog = null;
			requestPermissions(requestCode, Permissions.getLocationPermissions(), null);
		});
		builder.setNegativeButton(ErrorStrings.get("Cancel"), (d, which) -> dialog = null);
		dialog = builder.create();
		dialog.show();
	}

	public boolean isOwnRequest(int requestCode) {
		return callbacks.containsKey(requestCode);
	}

	public boolean isPermissionRequestCode(int requestCode) {
		return isOwnRequest(requestCode);
	}

	public boolean handlesRequest(int requestCode) {
		return isOwnRequest(requestCode);
	}

	/**
	 * The callback of the request is called once and forgotten; a code this controller did not
	 * issue is ignored.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!callbacks.containsKey(requestCode)) {
			return;
		}
		PermissionCallback callback = callbacks.remove(requestCode);
		if (callback != null) {
			callback.onResult(grantResults);
		}
	}

	public void onResult(int requestCode, String[] permissions, int[] grantResults) {
		onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void dispose() {
		callbacks.clear();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		activity = null;
		fragment = null;
	}
}
