package yo.host;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import lib.android.event.EventDispatcher;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.PermissionCallback;
import yo.app.PermissionUiController;

/**
 * Warns that something (a widget, the wallpaper, the ongoing notification) cannot follow the
 * current location without background location access, and offers to ask for it. closedEvent
 * fires once when the flow ends; getResult then tells how: RESULT_GRANTED, RESULT_DENIED, or
 * RESULT_CANCELLED when the dialog was closed without asking.
 */
public class LocationWarningDialog {
    public static final int RESULT_GRANTED = 1;
    public static final int RESULT_DENIED = 2;
    public static final int RESULT_CANCELLED = 3;
    public final EventDispatcher<Object> closedEvent = new EventDispatcher<>();
    private final PermissionUiController permissionHelper;
    private final int requestCode;
    private String message;
    private AlertDialog dialog;
    private int result = RESULT_CANCELLED;
    private boolean closed;

    public LocationWarningDialog(PermissionUiController permissionHelper, int requestCode) {
        this.permissionHelper = permissionHelper;
        this.requestCode = requestCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResult() {
        return result;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(permissionHelper.getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(ErrorStrings.get("Allow"), (d, which) -> requestPermission());
        builder.setNegativeButton(ErrorStrings.get("Cancel"), (d, which) -> close(RESULT_CANCELLED));
        builder.setOnCancelListener(d -> close(RESULT_CANCELLED));
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Closes the dialog without a result event.
     */
    public void cancel() {
        closed = true;
        closedEvent.removeAll();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void requestPermission() {
        // Background location is a separate permission only from Android 10 on.
        String permission = Build.VERSION.SDK_INT >= 29 ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
        permissionHelper.requestPermissions(requestCode, new String[] {permission}, new PermissionCallback() {
            @Override
            public void onResult(int[] results) {
                boolean granted = results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                close(granted ? RESULT_GRANTED : RESULT_DENIED);
            }
        });
    }

    private void close(int result) {
        if (closed) {
            return;
        }
        closed = true;
        this.result = result;
        closedEvent.dispatch(null);
    }
}
