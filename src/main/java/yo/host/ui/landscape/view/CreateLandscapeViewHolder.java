/*
 * Binds the create-from-photo card in the organizer list. The card and its two icons forward
 * clicks to the view model, and the view model's camera state decides whether a showcase hint
 * points at the button row. The shown flag is static, so only one hint is up across all holders.
 * Dismissing the hint clears that flag and asks the view model to hide the camera hint. No
 * showcase appears until setActivityRef supplies a live Activity.
 */
package yo.host.ui.landscape.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import rs.lib.mp.Logger;
import lib.android.ui.util.UnitConverter;
import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.CoverState;

public final class CreateLandscapeViewHolder extends CategoryViewHolder {

    /**
     * Shared by every instance; it is set when a showcase is built and cleared by that showcase's
     * dismiss listener.
     */
    private static boolean showcaseShown;
    private MaterialShowcaseView showcase;
    /**
     * Starts as an empty reference, so showShowcase returns early until setActivityRef is called.
     * The weak reference keeps the holder from holding the Activity alive.
     */
    private WeakReference<Activity> activityRef;
    private final LandscapeOrganizerViewModel viewModel;

    public CreateLandscapeViewHolder(@NonNull View itemView, @NonNull LandscapeOrganizerViewModel viewModel) {
        super(itemView);
        this.viewModel = viewModel;
        this.activityRef = new WeakReference<>(null);

        findText().setText(ErrorStrings.get("Create landscape from your photo"));
    }

    private static final void onLeftIconClick(CreateLandscapeViewHolder holder, View view) {
        holder.getViewModel().onCameraClick();
    }

    private static final void onRightIconClick(CreateLandscapeViewHolder holder, View view) {
        holder.getViewModel().onBrowsePhotoClick();
    }

    private static final void onCardClick(CreateLandscapeViewHolder holder, View view) {
        holder.getViewModel().onFabClick();
    }

    private final View findCard() {
        View v = this.itemView.findViewById(R.id.card);
        return v;
    }

    private final View findLeftIcon() {
        View v = this.itemView.findViewById(R.id.left_icon);
        return v;
    }

    private final View findRightIcon() {
        View v = this.itemView.findViewById(R.id.right_icon);
        return v;
    }

    private final TextView findText() {
        View v = this.itemView.findViewById(R.id.text);
        return (TextView) v;
    }

    private final void updateButtons(CoverState coverState) {
        // A null camera state counts as no buttons, which hides and drops any current showcase.
        boolean showButtons = (coverState == null) ? false : coverState.showButtons;
        if (showButtons) {
            View view = this.itemView.findViewById(R.id.buttons);
            showShowcase(view);
            return;
        }
        // Hiding here leaves showcaseShown unchanged; only the dismiss listener resets it.
        MaterialShowcaseView currentShowcase = this.showcase;
        if (currentShowcase != null) {
            currentShowcase.hide();
        }
        this.showcase = null;
    }

    // Shown at most once until dismissed
    private final void showShowcase(View view) {
        int color = ContextCompat.getColor(view.getContext(), R.color.radar_grey_transparent);
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Checked after the Activity, so a missing Activity does not use up the one-time flag.
        if (showcaseShown) {
            return;
        }
        // Set before building, so a second holder bound right after sees the flag and shows
        // nothing.
        showcaseShown = true;
        // The shape padding is half of what UnitConverter.dpToPx returns for 48. Touching the mask
        // or the target dismisses the hint, and the target stays touchable, so the buttons under
        // it still receive the tap.
        this.showcase = new MaterialShowcaseView.Builder(activity)
                .setTarget(view)
                .setContentText(ErrorStrings.get("Create landscape from your photo"))
                .setMaskColour(color)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setTargetTouchable(true)
                .setShapePadding(UnitConverter.dpToPx(view.getContext(), 48) / 2)
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {
                        Logger.log("onShowcaseDisplayed");
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                        Logger.log("onShowcaseDismissed");
                        CreateLandscapeViewHolder.setShowcaseShown(false);
                        // Clears this holder's field through the static helper, so a later
                        // updateButtons with no buttons has nothing to hide.
                        CreateLandscapeViewHolder.setShowcase(CreateLandscapeViewHolder.this, null);
                        // Lets the view model record that the hint is gone.
                        getViewModel().hideCameraHint();
                    }
                })
                .build();
        MaterialShowcaseView showcase = this.showcase;
        if (showcase == null) {
            return;
        }
        showcase.show(activity);
    }

    public final void setActivityRef(@NonNull WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    /**
     * Used by the static click handlers and the dismiss listener to reach the view model.
     */
    public final LandscapeOrganizerViewModel getViewModel() {
        return this.viewModel;
    }

    @Override
    public int getViewType() {
        // Type code that tells this row apart from other CategoryViewHolder subclasses.
        return 7;
    }

    @Override
    public void bindItem(int index, @NonNull CategoryViewItem categoryViewItem) {
        // The listeners are reassigned on every bind, and each lambda captures this holder, so
        // clicks always reach this holder's view model.
        findLeftIcon().setOnClickListener(view -> onLeftIconClick(CreateLandscapeViewHolder.this, view));
        findRightIcon().setOnClickListener(view -> onRightIconClick(CreateLandscapeViewHolder.this, view));
        findCard().setOnClickListener(view -> onCardClick(CreateLandscapeViewHolder.this, view));
        // Reads the current value once; updateButtons is private and called only here, so later
        // changes reach the buttons only when bindItem runs again.
        CoverState coverState = viewModel.getCameraState().getValue();
        updateButtons(coverState);
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Called by the dismiss listener; it also lets other code re-arm the one-time hint.
     */
    public static final void setShowcaseShown(boolean shown) {
        showcaseShown = shown;
    }

    public static final void setShowcase(CreateLandscapeViewHolder holder, MaterialShowcaseView showcase) {
        holder.showcase = showcase;
    }
}
