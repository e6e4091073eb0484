/*
 * Shows a preview that softens the edge between a landscape photo and its sky mask, driven by
 * three sliders. The outline slider feeds applyOutline, which derives radius and sampling, mirrors
 * them onto the two detail sliders and redraws through updatePreview and onPreviewReady. When the
 * photo data holds no full-size images, a background load task fills photoBitmaps and then redraws
 * the preview with them. On crop cancel the slider positions are written into a copy of the
 * landscape manifest that replaces the original. On destroy the loaded bitmaps are recycled and
 * any pending load is cancelled.
 */
package app.landscape.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Flags;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.locale.ErrorStrings;
import app.obrorio.debug.DebugLog;
import lib.android.ui.view.util.ViewVisibilityUtils;
import yo.app.R;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;
import yo.valdero.core.Landscape2;

public class BlurFragment extends PreviewFragment {
    public static final Companion Companion = new Companion(null);
    /**
     * Reused on every preview; both fields stay NaN until updatePreview first sets them.
     */
    private final BlurParams blurParams2;
    /**
     * Non-null only while a full-size load is running; cleared by its finish handler or by
     * onDestroy.
     */
    private LandscapeFileLoadTask loader;
    private final PhotoBitmaps photoBitmaps;

    /**
     * Full-size photo and mask, loaded in the background when the eraser data
     * holds only reduced versions.
     */
    public static final class PhotoBitmaps {
        private Bitmap mask;
        private Bitmap photo;

        PhotoBitmaps() {
        }

        /**
         * References are not cleared after recycling, so neither bitmap may be drawn again.
         */
        public final void recycle() {
            Bitmap bitmap = this.photo;
            if (bitmap != null) {
                bitmap.recycle();
            }
            Bitmap mask = this.mask;
            if (mask != null) {
                mask.recycle();
            }
        }

        public final Bitmap getMask() {
            return this.mask;
        }

        public final Bitmap getPhoto() {
            return this.photo;
        }

        public final void setMask(Bitmap bitmap) {
            this.mask = bitmap;
        }

        public final void setPhoto(Bitmap bitmap) {
            this.photo = bitmap;
        }
    }

    public BlurFragment() {
        super("BlurFragment");
        setMode(Mode.MODE_BLUR);
        this.blurParams2 = new BlurParams(Float.NaN, Float.NaN);
        this.photoBitmaps = new PhotoBitmaps();
    }

    /**
     * Changes made by setValue arrive with fromUser false and are ignored, so applyOutline's
     * slider syncing neither marks the landscape updated nor triggers a second preview.
     */
    private static final void onOutlineChanged(BlurFragment fragment, Slider slider, float value, boolean fromUser) {
        if (fromUser) {
            fragment.setLandscapeUpdated(true);
            fragment.applyOutline();
        }
    }

    private static final void onRadiusChanged(BlurFragment fragment, Slider slider, float value, boolean fromUser) {
        if (fromUser) {
            fragment.setLandscapeUpdated(true);
            fragment.onRadiusPreview();
        }
    }

    private static final void onSamplingChanged(BlurFragment fragment, Slider slider, float value, boolean fromUser) {
        if (fromUser) {
            fragment.setLandscapeUpdated(true);
            fragment.onSamplingPreview();
        }
    }

    private final Slider getBlurRadiusSlider() {
        return (Slider) getRootView().findViewById(R.id.blur_radius);
    }

    // Slider value 0..1 maps to a blur radius of 1..25
    private final float getBlurRadius() {
        return (getBlurRadiusSlider().getValue() * 24.0f) + 1.0f;
    }

    private final Slider getBlurSamplingSlider() {
        return (Slider) getRootView().findViewById(R.id.blur_sampling);
    }

    /**
     * With the slider range of 0.1..1 set in onPhotoDataApplied, sampling runs from 0.09 to 0.9.
     */
    private final float getBlurSampling() {
        return getBlurSamplingSlider().getValue() * 0.9f;
    }

    private final View getBottomControlsContainer() {
        return getRootView().findViewById(R.id.blur_container);
    }

    /**
     * Prefers the full-size mask once loaded, otherwise the reduced one from the photo data;
     * getPhotoBitmap follows the same rule.
     */
    private final Bitmap getMaskBitmap() {
        Bitmap mask = this.photoBitmaps.getMask();
        return mask != null ? mask : getPhotoData().mask;
    }

    private final Slider getOutlineSlider() {
        return (Slider) getBottomControlsContainer().findViewById(R.id.outline);
    }

    private final TextView getTitleView() {
        return (TextView) getBottomControlsContainer().findViewById(R.id.title);
    }

    private final Bitmap getPhotoBitmap() {
        Bitmap photo = this.photoBitmaps.getPhoto();
        return photo != null ? photo : getPhotoData().photo;
    }

    /**
     * Every slider and container getter goes through here, so they throw once the fragment's view
     * is gone.
     */
    private final View getRootView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return view;
    }

    private final View getCropViewContainer2() {
        return getRootView().findViewById(R.id.crop_view_container);
    }

    private final void loadFullSizePhotoAndMask() {
        DebugLog.log(this.logTag, "loadFullSizePhotoAndMask");
        showProgress();
        // Only one load may run at a time; a second call before the first finishes throws.
        if (this.loader != null) {
            throw new IllegalStateException("Check failed.");
        }
        LandscapeFileLoadTask landscapeFileLoadTask = new LandscapeFileLoadTask(getPhotoData().landscapeInfo.getDefaultView());
        landscapeFileLoadTask.onFinishSignal.add(event -> {
            DebugLog.log(this.logTag, "loadFullSizePhotoAndMask: loaded");
            hideProgress();
            this.photoBitmaps.setPhoto(landscapeFileLoadTask.getPhoto());
            this.photoBitmaps.setMask(landscapeFileLoadTask.getMask());
            // Redraw is posted rather than run inline; by then the view may be destroyed, and
            // applyOutline would throw in getRootView.
            PlatformKt.getPlatformFactoryAlt().post(() -> {
                if (getView() == null) return Unit.INSTANCE;
                applyOutline();
                return Unit.INSTANCE;
            });
            // Clearing the field lets onDestroy skip cancelling a task that has already finished.
            this.loader = null;
            return Unit.INSTANCE;
        });
        this.loader = landscapeFileLoadTask;
        landscapeFileLoadTask.start();
    }

    private final void onRadiusPreview() {
        updatePreview(getBlurRadius(), getBlurSampling());
    }

    private final void onSamplingPreview() {
        updatePreview(getBlurRadius(), getBlurSampling());
    }

    // Derives radius and sampling from the single outline slider and syncs the detail sliders
    private final void applyOutline() {
        float value = getOutlineSlider().getValue();
        DebugLog.log(this.logTag, "onApplyOutline: outline=" + value);
        // Example: outline 0.5 gives radius 13 and radius slider 0.5; scale 0.2 - 0.05 = 0.15,
        // sampling slider 0.15 / 0.9 ≈ 0.167. Outline 0..1 keeps the sampling slider between about
        // 0.111 and 0.222, inside its 0.1..1 range.
        float radius = (24.0f * value) + 1.0f;
        getBlurRadiusSlider().setValue((radius - 1.0f) / 24.0f);
        float scale = 0.2f - (0.1f * value);
        getBlurSamplingSlider().setValue(scale / 0.9f);
        updatePreview(radius, scale);
    }

    private final void updatePreview(float radius, float scale) {
        DebugLog.log(this.logTag, "updatePreview: scale=" + scale + ", radius=" + radius);
        this.blurParams2.setRadius(radius);
        this.blurParams2.setScale(scale);
        // Bitmaps are looked up on each call, so a preview drawn after the full-size load uses the
        // larger images.
        Bitmap photoBitmap = getPhotoBitmap();
        Bitmap maskBitmap = getMaskBitmap();
        // A radius of 1 means no blur
        onPreviewReady((Float.isNaN(radius) || ((int) radius) == 1) ? blurPreview(photoBitmap, maskBitmap, null) : blurPreview(photoBitmap, maskBitmap, this.blurParams2));
    }

    @Override
    protected void onPhotoDataApplied() {
        ViewVisibilityUtils.setVisible(getBottomControlsContainer(), true);
        ViewVisibilityUtils.setVisible(getCropViewContainer2(), false);
        Landscape2 photoData = getPhotoData();
        if (photoData == null) {
            return;
        }
        // A NaN radius from the manifest means no saved blur, and the outline slider starts at 0,
        // i.e. radius 1 and no blur.
        float maskBlurRadius = photoData.landscapeInfo.getDefaultView().getManifest().getMaskBlurRadius();
        float blurRadius = 0.0f;
        if (!Float.isNaN(maskBlurRadius)) {
            blurRadius = maskBlurRadius;
        }
        getTitleView().setText(ErrorStrings.get("Sky edge"));
        // The stored value is a raw slider position from onCropCancelled, not a pixel radius, so
        // it is placed straight onto the outline slider.
        getOutlineSlider().setValue((blurRadius * 24.0f) / 24.0f);
        // Listeners are added on every call, so running this again stacks duplicates.
        getOutlineSlider().addOnChangeListener((slider, value, fromUser) -> onOutlineChanged(this, slider, value, fromUser));
        getOutlineSlider().setLabelBehavior(2);
        getBlurRadiusSlider().addOnChangeListener((slider, value, fromUser) -> onRadiusChanged(this, slider, value, fromUser));
        // The range must be set before applyOutline writes a sampling value, or setValue could
        // fall outside the slider bounds.
        getBlurSamplingSlider().setValueFrom(0.1f);
        getBlurSamplingSlider().setValueTo(1.0f);
        getBlurSamplingSlider().addOnChangeListener((slider, value, fromUser) -> onSamplingChanged(this, slider, value, fromUser));
        // Draws a first preview from the reduced bitmaps; the full-size load then redraws it when
        // done.
        applyOutline();
        if (!photoData.isFullSizeAvailable()) {
            loadFullSizePhotoAndMask();
        }
    }

    @Override
    protected void onCropCancelled() {
        Landscape2 photoData = getPhotoData();
        if (photoData != null) {
            LandscapeInfo landscapeInfo = photoData.landscapeInfo;
            LandscapeManifest manifest = landscapeInfo.getManifest();
            // Changes go into a copy that is set back afterwards; in debug builds, a copy whose
            // string differs from the source throws.
            LandscapeManifest copy = manifest.copy();
            if (Flags.debug && !manifest.toString().equals(copy.toString())) {
                throw new IllegalStateException("manifests mismatch");
            }
            LandscapeViewManifest defaultView = copy.getDefaultView();
            // Uses the same truncation threshold as updatePreview, and stores slider positions
            // rather than the derived radius and sampling.
            if (((int) getBlurRadius()) > 1) {
                defaultView.setMaskBlurRadius(getBlurRadiusSlider().getValue());
                defaultView.setMaskBlurScale(getBlurSamplingSlider().getValue());
            } else {
                defaultView.resetMaskBlur();
            }
            landscapeInfo.setManifest(copy);
            landscapeInfo.apply();
            DebugLog.log(this.logTag, "doStoreChanges: fScale=" + getBlurSamplingSlider().getValue() + ", fRadius=" + getBlurRadiusSlider().getValue());
        }
    }

    @Override
    public void onDestroy() {
        // Recycled here even while a load is running; removing the finish listeners below stops
        // that task from storing new bitmaps or posting a redraw afterwards.
        this.photoBitmaps.recycle();
        LandscapeFileLoadTask task = this.loader;
        if (task != null) {
            task.onFinishSignal.removeAll();
            task.cancel();
            this.loader = null;
        }
        super.onDestroy();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
