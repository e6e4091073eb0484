/*
 * Builds an AlertDialog that promotes the full version, with a title, a message, an unlock button
 * and an optional image. Tapping the image or the button runs the action callback and then opens a
 * store page. Callbacks are read when a click or dismissal happens, not captured when the dialog
 * is created, so they may be set before or after createDialog. On dismiss the dismiss callback
 * runs, and while cancelable is true both callbacks are then cleared. Only the constructor sets
 * cancelable, always to true.
 */
package yo.host.rename;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import lib.android.AppFlags;
import rs.lib.mp.Logger;
import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.app.R;
import yo.host.nav.UnlockNavigator;

public final class UnlockDialog {

    /**
     * Both callbacks are read at event time by the static handlers and reset to null by clear().
     */
    private Function0<Unit> onDismissCallback;

    private Function0<Unit> onActionCallback;

    private final Activity activity;
    /**
     * Never changed after the constructor, so every dismissal clears the callbacks.
     */
    private boolean cancelable;

    public UnlockDialog(Activity activity) {
        this.activity = activity;

        cancelable = true;
    }

    // Bit 8 of the mask means the drawable argument was omitted.
    public static AlertDialog createDialogDefaults(UnlockDialog unlockDialog, CharSequence title, CharSequence message, CharSequence buttonText, Drawable drawable, int mask, Object marker) {
        if ((mask & 8) != 0) {
            drawable = null;
        }
        return unlockDialog.createDialog(title, message, buttonText, drawable);
    }

    /**
     * Runs the dismiss callback before clearing, so the callback is still set when it is invoked.
     */
    private static final void onDialogDismiss(UnlockDialog unlockDialog, DialogInterface dialogInterface) {
        Logger.log("UnlockDialog", "dismiss");
        Function0<Unit> dismissCallback = unlockDialog.getDismissCallback();
        if (dismissCallback != null) {
            dismissCallback.invoke();
        }
        if (unlockDialog.isCancelable()) {
            unlockDialog.clear();
        }
    }

    /**
     * Image and button clicks behave the same: callback first, then store navigation. The dialog
     * is not dismissed here.
     */
    private static final void onImageClick(UnlockDialog unlockDialog, View view) {
        Logger.log("UnlockDialog", "image clicked");
        Function0<Unit> actionCallback = unlockDialog.getActionCallback();
        if (actionCallback != null) {
            actionCallback.invoke();
        }
        unlockDialog.openFullVersion();
    }

    private static final void onUnlockClick(UnlockDialog unlockDialog, View view) {
        Logger.log("UnlockDialog", "unlock button clicked");
        Function0<Unit> actionCallback = unlockDialog.getActionCallback();
        if (actionCallback != null) {
            actionCallback.invoke();
        }
        unlockDialog.openFullVersion();
    }

    /**
     * Alternative-store builds go to that store; all others open the regular store with argument
     * 1.
     */
    private final void openFullVersion() {
        if (AppFlags.isAlternativeStore) {
            UnlockNavigator.openAlternativeStore(activity);
        } else {
            UnlockNavigator.openStore(activity, 1);
        }
    }

    public final AlertDialog createDialog(CharSequence title, CharSequence message, CharSequence buttonText) {
        return createDialog(title, message, buttonText, null);
    }

    /**
     * The image shows only when a drawable is given and either the screen is portrait (orientation
     * value 1, Configuration.ORIENTATION_PORTRAIT) or the device is not a phone. For example, a
     * phone in landscape with a drawable keeps the image hidden.
     */
    public final AlertDialog createDialog(CharSequence title, CharSequence message, CharSequence buttonText, Drawable drawable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.unlock_landscape_dialog, null, false);
        boolean portrait = activity.getResources().getConfiguration().orientation == 1;
        View image = view.findViewById(R.id.image);
        ImageView imageView = (ImageView) image;
        ViewVisibilityUtils.setVisible(imageView, drawable != null && (portrait || !AppFlags.isPhone));
        // The drawable and its click listener are attached whenever a drawable exists, even when
        // the image is hidden.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(clicked -> onImageClick(this, clicked));
        }
        View installButton = view.findViewById(R.id.install_full_version);
        Button button = (Button) installButton;
        button.setText(buttonText);
        button.setOnClickListener(clicked -> onUnlockClick(this, clicked));
        View titleView = view.findViewById(R.id.title);
        ((TextView) titleView).setText(title);
        View messageView = view.findViewById(R.id.install_full_version_text);
        ((TextView) messageView).setText(message);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Every dialog created here reports to this instance, so dialogs built from one
        // UnlockDialog share a single pair of callbacks.
        dialog.setOnDismissListener(dialogInterface -> onDialogDismiss(this, dialogInterface));
        return dialog;
    }

    /**
     * After clear, clicks still open the store but run no callback.
     */
    public final void clear() {
        this.onDismissCallback = null;
        this.onActionCallback = null;
    }

    public final Function0<Unit> getDismissCallback() {
        return this.onDismissCallback;
    }

    public final Function0<Unit> getActionCallback() {
        return this.onActionCallback;
    }

    public final boolean isCancelable() {
        return this.cancelable;
    }

    public final void setDismissCallback(Function0<Unit> callback) {
        this.onDismissCallback = callback;
    }

    public final void setActionCallback(Function0<Unit> callback) {
        this.onActionCallback = callback;
    }
}
