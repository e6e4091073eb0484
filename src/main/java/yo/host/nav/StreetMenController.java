package yo.host.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.res.ResourcesCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.rename.UnlockDialog;

/**
 * Offers a Full Version feature (type 1 a landscape to try, type 3 the radar) in an unlock dialog:
 * the feature's name, its message, an optional summary and image. The dialog opens on the main
 * thread right after the caller has set it up (posted from the constructor) while visible is true.
 * A feature with an action (setAction) runs it at once while free days are left, and otherwise
 * offers the dialog. The dialog's button runs the unlock callback, then onButtonClick fires, then
 * the store opens.
 */
public final class StreetMenController {
    private final Activity activity;
    private final String name;
    private final String message;
    private final int type;
    public String title;
    public String summary;
    public boolean cancelable = true;
    public boolean visible = true;
    public final EventFlow<LibEvent> onButtonClick = new EventFlow<>();
    private int imageResId = -1;
    private int trialDays;
    private int daysLeft;
    private String previewUrl;
    private String previewLanguage;
    private RewardedVideoOwner rewardedVideoOwner;
    private InterstitialOwner interstitialOwner;
    private Runnable action;
    private Function0<Unit> onUnlock;
    private AlertDialog dialog;

    public StreetMenController(Activity activity, String name, String message, int type) {
        this.activity = activity;
        this.name = name;
        this.message = message;
        this.type = type;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (visible) {
                show();
            }
        });
    }

    public void setImageResId(int resId) {
        this.imageResId = resId;
    }

    public void setPreviewImage(int resId) {
        this.imageResId = resId;
    }

    public void setTrialDays(int days) {
        this.trialDays = days;
    }

    public void setDaysLeft(int days) {
        this.daysLeft = days;
    }

    public void setUrl(String url, String language) {
        this.previewUrl = url;
        this.previewLanguage = language;
    }

    public void setAdOwners(RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
        this.rewardedVideoOwner = rewardedVideoOwner;
        this.interstitialOwner = interstitialOwner;
    }

    public void setOnUnlock(Function0<Unit> callback) {
        this.onUnlock = callback;
    }

    /**
     * While free days are left the action runs at once; otherwise the dialog is offered.
     */
    public void setAction(Runnable action) {
        this.action = action;
        if (daysLeft > 0) {
            action.run();
            return;
        }
        visible = true;
        show();
    }

    private void show() {
        if (dialog != null || activity.isFinishing()) {
            return;
        }
        UnlockDialog unlock = new UnlockDialog(activity);
        unlock.setActionCallback(() -> {
            if (onUnlock != null) {
                onUnlock.invoke();
            }
            onButtonClick.dispatch(new LibEvent());
            return Unit.INSTANCE;
        });
        String text = message;
        if (summary != null) {
            text = text + "\n\n" + summary;
        }
        Drawable drawable = imageResId != -1 ? ResourcesCompat.getDrawable(activity.getResources(), imageResId, null) : null;
        AlertDialog d = unlock.createDialog(title != null ? title : name, text, ErrorStrings.get("Unlock"), drawable);
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(cancelable);
        dialog = d;
        d.show();
    }
}
