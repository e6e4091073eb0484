/*
 * Base for a cloud sheet display object whose rebuild is deferred: markInvalid clears the
 * validated flag and schedules a shared ValidateAction, which later runs validateTask and so calls
 * the subclass's doValidate. Subclasses supply the cover gradient, alpha, offset and size setters,
 * and read or reset the flag through isValidated and setValidated. The cover gradient must be set
 * through assignCoverGradient or setCoverGradient before getCoverGradient is called, or the access
 * throws.
 */
package app.sky.cloud;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.LibRunnable;
import rs.lib.mp.color.gradient.GradientPoint;
import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.thread.ValidateAction;

public abstract class CloudSheet2 extends GlDisplayObject {
    private boolean validated = true;
    /**
     * Bridges the deferred action to the abstract doValidate, so each scheduled validation ends in
     * one subclass rebuild.
     */
    private final LibRunnable validateTask = new LibRunnable() {
        @Override
        public void run() {
            CloudSheet2.this.doValidate();
        }
    };
    /**
     * Shared by invalidate and doDispose; repeated markInvalid calls all go through this single
     * action.
     */
    private ValidateAction delayedValidate = new ValidateAction(this.validateTask, "DoubleBitmapCloudSheet");
    protected ArrayList<GradientPoint> coverGradient;
    private boolean play;

    public abstract ArrayList<GradientPoint> createCoverGradient();

    protected abstract void doValidate();

    public final ArrayList<GradientPoint> getCoverGradient() {
        return requireCoverGradient();
    }

    protected final boolean isValidated() {
        return this.validated;
    }

    public abstract void setGradientAlpha(int color, float alpha);

    public final void setGradientAlphaDefault(int color) {
        setGradientAlpha(color, 1.0f);
    }

    public abstract void setLayerAlpha(int color, float alpha);

    public final void setLayerAlphaDefault(int color) {
        setLayerAlpha(color, 1.0f);
    }

    public abstract void setLayerOffset(int layer, float x, float y);

    public abstract void setSize(int width, int height);

    /**
     * Throws an uninitialized-property exception instead of returning null when no gradient has
     * been assigned yet.
     */
    protected final ArrayList<GradientPoint> requireCoverGradient() {
        ArrayList<GradientPoint> arrayList = this.coverGradient;
        if (arrayList != null) {
            return arrayList;
        }
        Intrinsics.throwUninitializedPropertyAccessException("_coverGradient");
        return null;
    }

    @Override
    protected void doDispose() {
        // Cancels any pending validation before disposing the action, so doValidate cannot run on
        // a disposed sheet.
        this.delayedValidate.cancel();
        this.delayedValidate.dispose();
        super.doDispose();
    }

    public final void markInvalid() {
        this.validated = false;
        invalidate();
    }

    protected final void setValidated(boolean value) {
        this.validated = value;
    }

    /**
     * Clears the flag but schedules nothing; the new gradient takes effect on the next validation,
     * for example after markInvalid.
     */
    public final void assignCoverGradient(ArrayList<GradientPoint> list) {
        Intrinsics.checkNotNullParameter(list, "a");
        setCoverGradient(list);
        this.validated = false;
    }

    protected final void invalidate() {
        this.delayedValidate.schedule();
    }

    public final boolean isPlay() {
        return this.play;
    }

    protected final void setCoverGradient(ArrayList<GradientPoint> arrayList) {
        Intrinsics.checkNotNullParameter(arrayList, "<set-?>");
        this.coverGradient = arrayList;
    }

    public final void setPlay(boolean play) {
        this.play = play;
    }
}
