package yo.app.hud.landscape;

import android.app.AlertDialog;

import lib.android.AndroidApp;
import rs.lib.mp.locale.ErrorStrings;

/**
 * Offers to open a landscape: a dialog with the message and an "Open" button that opens the
 * target, scrolled to the landscape if one was given. show() may be called from any thread; the
 * dialog opens on the main thread.
 */
public final class OpenLandscapeAction {
    private final LandscapeTarget target;
    private final String landscapeId;
    private String message;

    public OpenLandscapeAction(LandscapeTarget target, String landscapeId) {
        this.target = target;
        this.landscapeId = landscapeId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void show() {
        AndroidApp.getInstance().mainThreadController.post((Runnable) this::openDialog);
    }

    private void openDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(target.getContext());
        builder.setMessage(message).setCancelable(true);
        builder.setPositiveButton(ErrorStrings.get("Open"), (dialog, which) -> target.open(landscapeId));
        builder.create().show();
    }
}
