package app.landscape.preview

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import rs.lib.mp.display.Point2
import rs.lib.mp.display.PointF
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.valdero.core.Landscape2

/**
 * "Pan and Crop" of the photo editor: the photo fitted in the crop container with a frame of the
 * screen's proportions for the current orientation; dragging the frame along the photo chooses
 * what the landscape shows in that orientation. When a drag ends, the frame goes to the manifest's
 * orientation info (1 portrait, 2 landscape) in full-size photo pixels: the pivot is the middle of
 * the frame's bottom edge, the undisclosed size is the part of the photo outside the frame.
 */
class CropController(private val fragment: PreviewFragment) {
    private var container: ViewGroup? = null
    private var frameView: FrameView? = null
    private var hintView: TextView? = null
    private var photoData: Landscape2? = null
    private var bitmap: Bitmap? = null
    private var hintVisible = true
    private var frameVisible = false
    private var controlsVisible = false
    private var changed = false

    fun attach(container: ViewGroup) {
        this.container = container
        val context = container.context
        val view = FrameView(context)
        // Below the button that cut_frame_fragment put into the container.
        container.addView(view, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frameView = view
        val hint = TextView(context)
        hint.text = ErrorStrings.get("Drag the frame to choose what the landscape shows")
        hint.setTextColor(Color.WHITE)
        hint.gravity = Gravity.CENTER
        val margin = context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        lp.setMargins(margin, margin, margin, margin)
        container.addView(hint, lp)
        hintView = hint
        updateVisibility()
    }

    fun setData(photoData: Landscape2, bitmap: Bitmap) {
        this.photoData = photoData
        this.bitmap = bitmap
        frameView?.let {
            it.setBitmap(bitmap)
            it.readFrame()
        }
    }

    fun setHintVisible(visible: Boolean) {
        hintVisible = visible
        updateVisibility()
    }

    fun setFrameVisible(visible: Boolean) {
        frameVisible = visible
        updateVisibility()
    }

    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
        frameView?.invalidate()
    }

    /** True once the user has moved the frame. */
    fun isChanged(): Boolean = changed

    fun getMenuResId(): Int = R.menu.sky_eraser_accept

    /** Ends a drag in progress; its frame is stored as if the finger was lifted. */
    fun restoreNormalState() {
        val view = frameView ?: return
        if (view.dragging) {
            view.dragging = false
            writeFrame()
        }
    }

    /** The frame takes the proportions of the new orientation and that orientation's stored place. */
    fun onConfigurationChanged(newConfig: Configuration) {
        val view = frameView ?: return
        view.post { view.readFrame() }
    }

    fun onDestroyView() {
        restoreNormalState()
        val container = container ?: return
        frameView?.let { container.removeView(it) }
        hintView?.let { container.removeView(it) }
        frameView = null
        hintView = null
        this.container = null
    }

    fun release() {
        frameView?.setBitmap(null)
        bitmap = null
        photoData = null
    }

    private fun updateVisibility() {
        frameView?.visibility = if (frameVisible) View.VISIBLE else View.INVISIBLE
        hintView?.visibility = if (hintVisible) View.VISIBLE else View.GONE
    }

    private fun currentOrientation(): Int {
        val orientation = fragment.resources.configuration.orientation
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
    }

    /** Stores the frame of the current orientation in the manifest, in full-size photo pixels. */
    private fun writeFrame() {
        val data = photoData ?: return
        val view = frameView ?: return
        val frame = view.framePhotoRect() ?: return
        val photo = bitmap ?: return
        val scale = data.scale.toFloat()
        val info = data.landscapeInfo
        val manifest = info.getManifest().copy()
        val orientationInfo = LandscapeManifest.OrientationInfo()
        orientationInfo.setPivot(PointF(frame.centerX() * scale, frame.bottom * scale))
        orientationInfo.setUndisclosedSize(Point2((photo.width - frame.width()) * scale, (photo.height - frame.height()) * scale))
        manifest.setOrientationInfo(currentOrientation(), orientationInfo)
        info.setManifest(manifest)
    }

    /**
     * The photo fitted and centred, a dimmed veil outside the frame and, with the controls shown,
     * a border and side handles. Horizontal drags move the frame inside the photo.
     */
    private inner class FrameView(context: Context) : View(context) {
        private var photo: Bitmap? = null
        private val photoToView = Matrix()
        private val photoRect = RectF()

        /** The frame in view coordinates. */
        private val frame = RectF()
        private val veilPaint = Paint().also { it.color = 0x99000000.toInt() }
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.color = Color.WHITE
            it.style = Paint.Style.STROKE
            it.strokeWidth = 2 * context.resources.displayMetrics.density
        }
        private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = Color.WHITE }
        private val handleRadius = 8 * context.resources.displayMetrics.density
        private var lastX = 0f
        var dragging = false

        fun setBitmap(bitmap: Bitmap?) {
            photo = bitmap
            layoutPhoto()
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            readFrame()
        }

        private fun layoutPhoto() {
            photoToView.reset()
            photoRect.setEmpty()
            val photo = photo ?: return
            if (width == 0 || height == 0) return
            photoToView.setRectToRect(
                RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
            photoRect.set(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
            photoToView.mapRect(photoRect)
        }

        /**
         * The frame is as high as the photo and has the screen's proportions, at most the photo's
         * width; it is centred unless the manifest holds a pivot for the current orientation.
         */
        fun readFrame() {
            layoutPhoto()
            if (photoRect.isEmpty) return
            val metrics = resources.displayMetrics
            val aspect = metrics.widthPixels.toFloat() / metrics.heightPixels
            val frameWidth = minOf(photoRect.height() * aspect, photoRect.width())
            var centerX = photoRect.centerX()
            val data = photoData
            if (data != null) {
                val orientationInfo = data.landscapeInfo.getManifest().getOrientationInfo(currentOrientation())
                // An orientation info without a pivot throws on getPivot.
                val pivot = orientationInfo?.let { runCatching { it.getPivot() }.getOrNull() }
                if (pivot != null) {
                    val point = floatArrayOf(pivot.x / data.scale, 0f)
                    photoToView.mapPoints(point)
                    centerX = point[0]
                }
            }
            frame.set(centerX - frameWidth / 2, photoRect.top, centerX + frameWidth / 2, photoRect.bottom)
            clampFrame()
            invalidate()
        }

        private fun clampFrame() {
            if (frame.left < photoRect.left) frame.offset(photoRect.left - frame.left, 0f)
            if (frame.right > photoRect.right) frame.offset(photoRect.right - frame.right, 0f)
        }

        /** The frame in the photo's (preview bitmap's) pixels. */
        fun framePhotoRect(): RectF? {
            if (frame.isEmpty) return null
            val viewToPhoto = Matrix()
            if (!photoToView.invert(viewToPhoto)) return null
            val rect = RectF(frame)
            viewToPhoto.mapRect(rect)
            return rect
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val photo = photo ?: return
            canvas.drawBitmap(photo, photoToView, null)
            if (frame.isEmpty) return
            canvas.drawRect(photoRect.left, photoRect.top, frame.left, photoRect.bottom, veilPaint)
            canvas.drawRect(frame.right, photoRect.top, photoRect.right, photoRect.bottom, veilPaint)
            if (!controlsVisible) return
            canvas.drawRect(frame, borderPaint)
            canvas.drawCircle(frame.left, frame.centerY(), handleRadius, handlePaint)
            canvas.drawCircle(frame.right, frame.centerY(), handleRadius, handlePaint)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (frame.isEmpty || !controlsVisible) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dragging = true
                    lastX = event.x
                    hintView?.visibility = View.GONE
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging) return false
                    frame.offset(event.x - lastX, 0f)
                    clampFrame()
                    lastX = event.x
                    changed = true
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!dragging) return false
                    dragging = false
                    if (changed) writeFrame()
                }
            }
            return true
        }
    }
}
