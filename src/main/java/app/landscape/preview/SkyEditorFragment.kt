/*
 * Lets the user paint the sky mask over the photo by hand. When the photo data arrives, a mutable
 * mask of the photo's size is ensured and handed to the inner MaskPaintView. That view draws the
 * photo and the half-transparent mask through one fit-and-centre matrix and maps touches back
 * through its inverse into mask pixels. Each stroke marks the landscape updated. Next, the forward
 * menu item and Sky edge all run applyMask before the view model moves on. The restoring flag,
 * toggled by the restore button, decides whether a stroke paints or clears.
 */
package app.landscape.preview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import rs.lib.mp.locale.ErrorStrings
import valdero.viewmodel.ControlMode
import yo.app.R
import yo.valdero.core.Landscape2

/**
 * The sky eraser: the photo with its sky mask over it in red. Dragging a finger marks sky
 * (erases it from the photo) or, in restore mode, gives the photo back; Next keeps the mask,
 * makes the landscape want a sky and goes on to the horizon level, Sky edge to the mask blur.
 */
class SkyEditorFragment : ValdeRoFragment("SkyEditorFragment") {
    private var maskView: MaskPaintView? = null
    private var restoreButton: Button? = null
    /**
     * True while strokes clear the mask. MaskPaintView.stroke reads it on every stroke.
     */
    private var restoring = false

    override fun getTitle(): String = ErrorStrings.get("Erase sky")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.valdero_sky_editor_fragment, container, false)
        val content = view.findViewById<ViewGroup>(R.id.main_content)
        val paintView = MaskPaintView(inflater.context)
        content.addView(paintView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        maskView = paintView
        val restore = view.findViewById<Button>(R.id.restore_button)
        restore.setOnClickListener { setRestoring(!restoring) }
        restoreButton = restore
        // Sets the starting label. The label always names the mode that a click switches to.
        setRestoring(false)
        val outlineButton = view.findViewById<Button>(R.id.outline_button)
        outlineButton.text = ErrorStrings.get("Sky edge")
        outlineButton.setOnClickListener { onOutlineClick() }
        val nextButton = view.findViewById<Button>(R.id.button)
        nextButton.text = ErrorStrings.get("Next")
        nextButton.setOnClickListener { onNextClick() }
        return view
    }

    override fun onPhotoDataLoaded(photoData: Landscape2) {
        super.onPhotoDataLoaded(photoData)
        val photo = photoData.photo ?: return
        // A photo without a mask starts with no sky marked.
        var mask = photoData.mask
        // A Canvas can draw only into a mutable bitmap, so a missing or read-only mask is replaced
        // by a new one.
        if (mask == null || !mask.isMutable) {
            val fresh = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
            if (mask != null) {
                // An existing mask of another size is stretched to the photo's size, so mask
                // pixels and photo pixels line up one to one.
                Canvas(fresh).drawBitmap(mask, null, RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat()), null)
            }
            mask = fresh
            // Stored back on the photo data, so the mask painted here is the one the landscape
            // keeps.
            photoData.mask = fresh
        }
        maskView?.setBitmaps(photo, mask)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            onNextClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Drops the paint view's references to the photo, the mask and its canvas along with the
        // view.
        maskView?.setBitmaps(null, null)
        maskView = null
        restoreButton = null
        super.onDestroyView()
    }

    private fun setRestoring(value: Boolean) {
        restoring = value
        restoreButton?.text = if (value) ErrorStrings.get("Erase") else ErrorStrings.get("Restore")
    }

    private fun onNextClick() {
        applyMask()
        viewModel.onForwardClick(ControlMode.SKY_EDITOR)
    }

    /** The sky edge (mask blur) screen, which then goes on to the horizon level. */
    private fun onOutlineClick() {
        applyMask()
        viewModel.onOutlineClick()
    }

    private fun applyMask() {
        val data = photoData ?: return
        val info = data.landscapeInfo
        val manifest = info.getManifest().copy()
        val view = manifest.getDefaultView()
        view.setWantSky(true)
        // A hand-made mask is no longer the server's.
        if (getLandscapeUpdated()) view.setWasSkyAutoMasked(false)
        info.setManifest(manifest)
    }

    /**
     * The photo fitted and centred; strokes go into the mask in photo pixels.
     */
    private inner class MaskPaintView(context: Context) : View(context) {
        private var photo: Bitmap? = null
        private var mask: Bitmap? = null
        private var maskCanvas: Canvas? = null
        private val photoToView = Matrix()
        private val viewToPhoto = Matrix()
        /**
         * Alpha 128 draws the mask half transparent, so the photo shows through it.
         */
        private val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG).also { it.alpha = 128 }
        private val brushPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.style = Paint.Style.STROKE
            it.strokeCap = Paint.Cap.ROUND
            it.strokeJoin = Paint.Join.ROUND
        }
        /**
         * 24 dp in view pixels. stroke converts it to mask pixels for each segment.
         */
        private val brushWidth = 24 * context.resources.displayMetrics.density
        /**
         * Holds a segment's start and end as x0, y0, x1, y1, so both points map in one call.
         */
        private val point = FloatArray(4)
        private var lastX = 0f
        private var lastY = 0f

        fun setBitmaps(photo: Bitmap?, mask: Bitmap?) {
            this.photo = photo
            this.mask = mask
            // The canvas draws into this very bitmap, so strokes change the photo data's mask
            // directly.
            maskCanvas = mask?.let { Canvas(it) }
            updateMatrix()
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            updateMatrix()
        }

        private fun updateMatrix() {
            photoToView.reset()
            val photo = photo
            // Before layout, or without a photo, the matrix stays the identity, and so does its
            // inverse.
            if (photo != null && width > 0 && height > 0) {
                // CENTER keeps the aspect ratio. A 4000 by 3000 photo in a 1000 by 1000 view
                // scales by 0.25 to 1000 by 750 and sits 125 px below the top.
                photoToView.setRectToRect(
                    RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat()),
                    RectF(0f, 0f, width.toFloat(), height.toFloat()),
                    Matrix.ScaleToFit.CENTER
                )
            }
            // Touches arrive in view pixels; this inverse takes them into mask pixels.
            photoToView.invert(viewToPhoto)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val photo = photo ?: return
            canvas.drawBitmap(photo, photoToView, null)
            mask?.let { canvas.drawBitmap(it, photoToView, maskPaint) }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // With no mask, the touch is not consumed.
            if (maskCanvas == null) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.x
                    lastY = event.y
                    // With the last point equal to the touch, the first segment has zero length,
                    // and the round cap draws it as a dot.
                    stroke(event.x, event.y)
                }
                MotionEvent.ACTION_MOVE -> stroke(event.x, event.y)
            }
            // Consuming DOWN is what makes the view receive the MOVE events that follow.
            return true
        }

        /** Sky is drawn in the red of the server's masks; restoring clears the mask. */
        private fun stroke(x: Float, y: Float) {
            val canvas = maskCanvas ?: return
            point[0] = lastX
            point[1] = lastY
            point[2] = x
            point[3] = y
            viewToPhoto.mapPoints(point)
            // The brush keeps its on-screen width. At view scale 0.25 the inverse scales by 4, so
            // a 48 px brush (24 dp at density 2) covers 192 mask pixels.
            brushPaint.strokeWidth = viewToPhoto.mapRadius(brushWidth)
            if (restoring) {
                // CLEAR makes the touched mask pixels fully transparent.
                brushPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            } else {
                // Reset, so a stroke after restoring paints normally again.
                brushPaint.xfermode = null
                brushPaint.color = -2359296
            }
            canvas.drawLine(point[0], point[1], point[2], point[3], brushPaint)
            lastX = x
            lastY = y
            // This is the flag that applyMask checks.
            setLandscapeUpdated(true)
            invalidate()
        }
    }
}
