/*
 * Prepares the "get full version" unlock dialog for a landscape and turns its buttons into two
 * event dispatchers. The constructor wires the UnlockDialog action callback to buySignal and its
 * dismiss callback to closeSignal. Closing also removes all listeners from both signals, so
 * listeners last for one dialog only. createDialog chooses the title, message and image from the
 * landscape's info; premium plugin landscapes get their own name, picture and a "time trial is
 * over" prefix.
 */
package yo.host.ui.landscape.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;

import rs.lib.mp.locale.ErrorStrings;

import yo.host.rename.UnlockDialog;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

public final class LandscapeDialogBuilder {
    private final Activity activity;
    public final EventDispatcher<Object> closeSignal;
    public final EventDispatcher<Object> buySignal;
    /**
     * Created once per builder and reused by each createDialog call, so both callbacks set in the
     * constructor apply to every dialog it makes.
     */
    private final UnlockDialog dialogs;

    public LandscapeDialogBuilder(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.closeSignal = new EventDispatcher<>();
        this.buySignal = new EventDispatcher<>();
        this.dialogs = new UnlockDialog(this.activity);

        // Adapts the action button to Kotlin's Function0. invoke returns Unit only to satisfy that
        // interface; the work is the buySignal dispatch.
        final class BuyAction extends Lambda implements Function0 {
            public final void run() {
                buySignal.dispatch(null);
            }

            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            BuyAction() {
                super(0);
            }
        }

        dialogs.setActionCallback(new BuyAction());

        final class CloseAction extends Lambda implements Function0 {
            /**
             * Dispatches first and clears afterwards, so current listeners still hear the close.
             * Clearing buySignal here means a buy listener never carries over to the next dialog.
             */
            public final void run() {
                closeSignal.dispatch(null);
                closeSignal.removeAll();
                buySignal.removeAll();
            }

            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            CloseAction() {
                super(0);
            }
        }

        dialogs.setDismissCallback(new CloseAction());
    }

    @SuppressLint("InflateParams")
    public final AlertDialog createDialog(String landscapeId) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        Logger.log("UnlockDialog", Intrinsics.stringPlus("buildForLandscapeId ", landscapeId));

        String title = ErrorStrings.translate("Get Full Version");
        String message;
        Drawable landscapeImage = null;
        boolean pluginFlag = false;
        // Generic title, message and no image are used when the id is unknown, the landscape isn't
        // premium, or its manifest type is anything other than "plugin".
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeId);
        if (landscapeInfo != null && landscapeInfo.isPremium() && Intrinsics.areEqual(landscapeInfo.getManifest().getType(), "plugin")) {
            pluginFlag = true;
            LandscapeManifest manifest = landscapeInfo.getManifest();
            String landscapeManifestName = landscapeInfo.getManifest().getName();
            // A premium plugin landscape must have a manifest name; without one, this throws
            // instead of showing a dialog.
            if (landscapeManifestName == null) {
                throw new IllegalStateException("Required value was null.");
            }

            title = ErrorStrings.translate("Landscape") + " - " + ErrorStrings.translate(landscapeManifestName);
            // The picture comes from the manifest's drawable resource. getDrawable can return
            // null, and that null is passed on as the image.
            landscapeImage = ContextCompat.getDrawable(activity, manifest.drawableId);
        }

        message = ErrorStrings.translate("All the landscapes available in Full Version of YoWindow");
        // Example: for a premium plugin the message becomes the translated "Time trial is over."
        // plus a space and the full-version text.
        if (pluginFlag) {
            message = ErrorStrings.translate("Time trial is over.") + " " + message;
        }

        return this.dialogs.createDialog(title, message, ErrorStrings.translate("Unlock landscape"), landscapeImage);
    }
}
