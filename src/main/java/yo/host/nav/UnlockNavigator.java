package yo.host.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import rs.lib.mp.Logger;
import rs.lib.mp.locale.ErrorStrings;
import yo.host.settings.DebugConfig;

/**
 * Opens the ways to the full version (the store page; purchases are not made in the app) and the
 * error and conflict dialogs shown instead of the app.
 */
public final class UnlockNavigator {
    private UnlockNavigator() {
    }

    /**
     * Opens the unlock offer; from the menu or from elsewhere, it leads to the store page.
     */
    public static void open(Activity activity, boolean fromMenu) {
        Logger.log("UnlockNavigator", "open: fromMenu=" + fromMenu);
        openStore(activity, 0);
    }

    public static void openSale(Activity activity, boolean fromMenu) {
        Logger.log("UnlockNavigator", "openSale: fromMenu=" + fromMenu);
        openStore(activity, 0);
    }

    public static void openUnlock(Activity activity) {
        openStore(activity, 0);
    }

    /**
     * Opens the unlock settings after a landscape needing the full version was chosen.
     */
    public static void openSettings(Activity activity) {
        openStore(activity, 0);
    }

    public static void openStore(Activity activity, int source) {
        Logger.log("UnlockNavigator", "openStore: source=" + source);
        openUrl(activity, Uri.parse(DebugConfig.downloadUrl));
    }

    public static void openAlternativeStore(Activity activity) {
        openUrl(activity, Uri.parse(DebugConfig.downloadUrl));
    }

    public static void openUrl(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A load error that stops the app: the message names the failed part (key) and offers to
     * reinstall from the store.
     */
    public static void showErrorDialog(final Activity activity, String key) {
        Logger.log("UnlockNavigator", "showErrorDialog: " + key);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ErrorStrings.get("Error"));
        builder.setMessage(ErrorStrings.get("Please reinstall the app") + " (" + key + ")");
        builder.setPositiveButton(ErrorStrings.get("Reinstall"), (dialog, which) -> openStore(activity, 0));
        builder.setNegativeButton(ErrorStrings.get("Cancel"), (dialog, which) -> activity.finish());
        builder.setCancelable(false);
        builder.create().show();
    }

    public static void openErrorPage(Activity activity, String key) {
        showErrorDialog(activity, key);
    }

    /**
     * The free and the full version are both installed: one of them has to go.
     */
    public static void showAppConflict(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(ErrorStrings.get("Two versions of the app are installed. Please uninstall one of them."));
        builder.setPositiveButton(ErrorStrings.get("Ok"), (dialog, which) -> activity.finish());
        builder.setCancelable(false);
        builder.create().show();
    }
}
