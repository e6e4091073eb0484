package yo.app;

/**
 * Receives the outcome of a runtime permission request made through PermissionUiController: one
 * grant result (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED) per requested permission,
 * in request order. An empty array means the request was interrupted.
 */
public abstract class PermissionCallback {
	public abstract void onResult(int[] results);
}
