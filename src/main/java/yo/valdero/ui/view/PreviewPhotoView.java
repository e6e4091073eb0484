/*
 * Shows the editor's photo scaled to fit, keeping a photo-to-view matrix and its inverse so the
 * horizon level is stored in photo rows but drawn and dragged in view pixels. updateMatrix
 * rebuilds both matrices whenever the photo, insets or view size change, then notifies
 * previewChanged. Drawing and touch handling act only in horizon mode. A drag starts on
 * ACTION_DOWN near the line, moves the level on each move event through moveHorizonTo, and commits
 * it on release or cancel.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The editor's photo, fitted and centred inside the view less the window insets. In horizon
 * mode (a HorizonLevelListener is set) a line with a round thumb marks the horizon level, in photo
 * pixels; dragging it moves the level (reported while dragging with apply=false and on release
 * with apply=true) and marks the view as changed. The thumb can't go above the max threshold.
 */
public class PreviewPhotoView extends ImageView {

    /**
     * Told about the horizon level the user drags to, in photo pixels.
     */
    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float level, boolean apply);
    }

    private Bitmap photo;
    /**
     * Maps photo pixels to view pixels; it is also the ImageView's image matrix, so the drawn
     * photo and the horizon line always agree.
     */
    private final Matrix photoToView = new Matrix();
    /**
     * Inverse of photoToView, used to turn a touch y back into a photo row; with no photo or no
     * room both matrices stay identity.
     */
    private final Matrix viewToPhoto = new Matrix();
    private final Rect insets = new Rect();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float[] point = new float[2];
    private HorizonLevelListener horizonLevelListener;
    private Function0<Unit> previewChanged;
    /**
     * Horizon level in photo rows, not view pixels, so it survives resizes and inset changes.
     */
    private float horizonLevel;
    private boolean horizonLevelChanged;
    private boolean inCropMode;
    private int maxHorizonThreshold;
    private boolean dragging;

    public PreviewPhotoView(Context context) {
        this(context, null);
    }

    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the ImageView draw through setImageMatrix, which updateMatrix
        // feeds.
        setScaleType(ScaleType.MATRIX);
        float density = context.getResources().getDisplayMetrics().density;
        // Thumb radius of 14 dp; the grab zone in onTouchEvent is twice this above and below the
        // line.
        this.thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        this.linePaint.setColor(Color.WHITE);
        this.linePaint.setStrokeWidth(2 * density);
        this.thumbPaint.setColor(Color.WHITE);
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        setImageBitmap(photo);
        updateMatrix();
    }

    public Bitmap getPhoto() {
        return this.photo;
    }

    public Matrix getPhotoToView() {
        // Returns a copy, so callers can't change the view's own mapping.
        return new Matrix(this.photoToView);
    }

    /**
     * Where the photo lies in the view.
     */
    public RectF getPhotoRect() {
        RectF rect = new RectF();
        if (this.photo != null) {
            rect.set(0, 0, this.photo.getWidth(), this.photo.getHeight());
            // Without a photo the rect stays all zero.
            this.photoToView.mapRect(rect);
        }
        return rect;
    }

    public void setInsets(Rect insets) {
        this.insets.set(insets);
        updateMatrix();
    }

    public void setPreviewChanged(Function0<Unit> previewChanged) {
        this.previewChanged = previewChanged;
    }

    public void setInCropMode(boolean inCropMode) {
        this.inCropMode = inCropMode;
        invalidate();
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        this.horizonLevelListener = listener;
        invalidate();
    }

    public float getHorizonLevel() {
        return this.horizonLevel;
    }

    public void setHorizonLevel(float level) {
        this.horizonLevel = level;
        invalidate();
    }

    public void setHorizonLevelChanged(boolean changed) {
        this.horizonLevelChanged = changed;
    }

    public boolean hasChanges() {
        return this.horizonLevelChanged;
    }

    /**
     * The highest view y the horizon thumb may take.
     */
    public void setMaxHorizonThreshold(int y) {
        this.maxHorizonThreshold = y;
    }

    /**
     * The horizon line's y in view coordinates.
     */
    public int getThumbVerticalPosition() {
        // Only y matters: the line spans the photo's whole width, so x is set to 0.
        this.point[0] = 0;
        this.point[1] = this.horizonLevel;
        this.photoToView.mapPoints(this.point);
        return Math.round(this.point[1]);
    }

    public void release() {
        setImageDrawable(null);
        this.photo = null;
        this.horizonLevelListener = null;
        this.previewChanged = null;
    }

    private boolean isHorizonMode() {
        return this.horizonLevelListener != null && !this.inCropMode && this.photo != null;
    }

    private void updateMatrix() {
        this.photoToView.reset();
        // The area left after insets; before layout, or when insets exceed the view, width or
        // height is not positive and the matrix stays identity.
        int width = getWidth() - this.insets.left - this.insets.right;
        int height = getHeight() - this.insets.top - this.insets.bottom;
        if (this.photo != null && width > 0 && height > 0) {
            RectF src = new RectF(0, 0, this.photo.getWidth(), this.photo.getHeight());
            RectF dst = new RectF(this.insets.left, this.insets.top, this.insets.left + width, this.insets.top + height);
            // CENTER keeps the aspect ratio: e.g. a 4000x3000 photo in a 1000x1000 area with no
            // insets scales by 0.25 to 1000x750, placed 125 px from the top.
            this.photoToView.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        this.photoToView.invert(this.viewToPhoto);
        setImageMatrix(this.photoToView);
        invalidate();
        // Runs on every rebuild, including size changes, so the listener can read the new
        // getPhotoRect.
        if (this.previewChanged != null) {
            this.previewChanged.invoke();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The photo is drawn first so the line and thumb sit on top of it.
        super.onDraw(canvas);
        if (!isHorizonMode()) {
            return;
        }
        RectF rect = getPhotoRect();
        float y = getThumbVerticalPosition();
        canvas.drawLine(rect.left, y, rect.right, y, this.linePaint);
        canvas.drawCircle(rect.centerX(), y, this.thumbRadius, this.thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isHorizonMode()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Grabs only within two thumb radii of the line; returning false lets the rest of
                // this gesture go elsewhere, as Android stops sending its later events here.
                this.dragging = Math.abs(event.getY() - getThumbVerticalPosition()) <= this.thumbRadius * 2;
                return this.dragging;
            case MotionEvent.ACTION_MOVE:
                if (this.dragging) {
                    moveHorizonTo(event.getY(), false);
                }
                return this.dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel both commit the last finger position with apply=true.
                if (this.dragging) {
                    this.dragging = false;
                    moveHorizonTo(event.getY(), true);
                    return true;
                }
                return false;
            default:
                return this.dragging;
        }
    }

    /**
     * View y to photo row, kept inside the photo and below the max threshold.
     */
    private void moveHorizonTo(float viewY, boolean apply) {
        RectF rect = getPhotoRect();
        // The lower bound is the larger of the photo's top and the threshold, then the photo's
        // bottom caps it; e.g. rect 125 to 875 and threshold 300: viewY 200 becomes 300, 900
        // becomes 875.
        float y = Math.max(viewY, Math.max(rect.top, this.maxHorizonThreshold));
        y = Math.min(y, rect.bottom);
        this.point[0] = 0;
        this.point[1] = y;
        // With the 0.25 scale above and no insets, view y 300 maps to photo row (300 - 125) / 0.25
        // = 700.
        this.viewToPhoto.mapPoints(this.point);
        this.horizonLevel = this.point[1];
        // Set on every move, even back to the starting level; setHorizonLevel does not set it.
        this.horizonLevelChanged = true;
        invalidate();
        if (this.horizonLevelListener != null) {
            this.horizonLevelListener.onHorizonLevelChanged(this.horizonLevel, apply);
        }
    }
}
