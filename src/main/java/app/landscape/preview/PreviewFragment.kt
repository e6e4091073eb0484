/*
 * Shows a masked landscape photo in a PreviewPhotoView, with a GL-rendered landscape in an
 * ObroRioSurfaceView sized to the photo's on-screen rectangle, and changes behaviour by Mode:
 * swipe to change the hour, horizon-level editing, crop through CropController, or blur
 * configuration. Loading starts in initViews, which creates a ParentTask holding a preload task
 * and a bitmap task. When the GL surface is created, a location is selected and a MomentModel is
 * built, and texture loading is added to the parent. When the parent finishes, onPreloadFinish
 * runs on the renderer thread and builds the LandscapeContext and LandscapeHost. Photo data
 * arrives through onPhotoDataLoaded, which passes a bitmap to onPreviewReady. The horizon level
 * lives in the manifest's default view, scaled by photoData.scale, and syncLandscapeHorizon pushes
 * it into the GL landscape. The viewDestroyed flag makes callbacks posted across threads stop once
 * onDestroyView has run.
 */
package app.landscape.preview

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.landscape.region.context.LandscapeContext
import app.core.textures.CoreView
import app.obrorio.ObroRioSurfaceView
import yo.valdero.horizon.HorizonLevelLoader
import app.eraser.image.BitmapMasker
import app.obrorio.debug.DebugLog
import app.view.animation.fade.SplashHelper
import valdero.viewmodel.ControlMode
import lib.android.AndroidApp
import lib.android.AndroidFlags
import lib.android.ui.view.util.ViewVisibilityUtils
import lib.android.ui.view.util.WindowInsetsUtils
import rs.lib.mp.RsRunnable
import rs.lib.mp.Analytics
import rs.lib.mp.Flags
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.task.ListenerTask
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import yo.app.R
import yo.host.Host
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.utils.BlurUtil
import yo.valdero.core.Landscape2
import yo.valdero.ui.view.PreviewPhotoView

/**
 * Shows the edited landscape photo in one of the [Mode] modes.
 */
abstract class PreviewFragment protected constructor(tag: String) : ValdeRoFragment(tag), PreviewPhotoView.HorizonLevelListener {

    companion object {
        /** The rotation of the photo in the landscape's default view, in degrees. */
        fun getRotation2(info: LandscapeInfo): Int = info.getDefaultView().manifest.rotation
    }

    /**
     * Holds the radius and scale passed to BlurUtil.blurWithSampling. onPhotoDataLoaded builds it
     * from the manifest as maskBlurRadius * 24 + 1, so a stored 0.5 gives a radius of 13.
     */
    class BlurParams(var radius: Float, var scale: Float) {
    }

    /**
     * Set before the view is created. It selects the layout tweaks in initViews, the gesture
     * handling, the guide section, the buttons, the menu and the title.
     */
    enum class Mode {
        MODE_PREVIEW, MODE_HORIZON_LEVEL, MODE_CROP, MODE_BLUR
    }

    /**
     * Created in onViewCreated and disposed in onDestroyView. blurPreview throws if it is still
     * null.
     */
    private var blurUtil: BlurUtil? = null
    /**
     * Stays null when the manifest's maskBlurRadius is NaN, and blurPreview then uses the mask
     * unblurred.
     */
    private var blurParams: BlurParams? = null

    /**
     * Parent of preloadTask, bitmapLoadTask and the texture task added in createMomentModel. Its
     * finish callback is finishListener.
     */
    private var loadTasks: ParentTask? = null
    /**
     * Completed by createMomentModel on a later main-thread pass, after the texture task has been
     * added to loadTasks.
     */
    private var preloadTask: ListenerTask? = null
    /**
     * Started in initViews and marked done by onPreviewReady when it has not finished yet.
     */
    private var bitmapLoadTask: ListenerTask? = null
    /**
     * Set in onDestroyView and cleared in onCreateView. Callbacks posted to other threads check it
     * and return, so they do not touch a released GL view.
     */
    private var viewDestroyed = false
    private var container: View? = null
    /**
     * Becomes true only at the end of initLandscape. Until then scroll gestures are ignored, and
     * the horizon paths do not hide the splash.
     */
    private var stageLoaded = false
    /**
     * The bitmap currently shown. The fragment recycles it when a different bitmap replaces it,
     * and in recycleResources.
     */
    var photo: Bitmap? = null
    private var gestureDetector: GestureDetector? = null

    /**
     * Width in pixels of one hour when scrolling the landscape
     */
    private var stepWidth = 0f
    /**
     * Gates refreshHorizon. It is false until initLandscape has created landscapeHost, so the
     * horizon is never pushed into a missing host.
     */
    private var landscapeReady = false
    /**
     * A menu resource for onCreateOptionsMenu. 0 means none is chosen and the mode-based fallback
     * is used.
     */
    private var menuResId = 0
    /**
     * Set when back press starts a save. onLandscapeReady then calls exit instead of
     * finishWithResult.
     */
    private var exitRequested = false
    /**
     * True while loadHorizonLevel's loader runs. onPreloadFinish will not hide the progress in
     * that case, and the loader's finish hides it instead.
     */
    private var horizonLevelLoading = false
    private lateinit var splashView: View
    /**
     * Set by acceptChanges. In crop mode it makes onLandscapeReady finish with a result rather
     * than exit.
     */
    private var cropDone = false
    private lateinit var location: Location2
    private lateinit var momentModel: MomentModel
    private lateinit var landscapeContext: LandscapeContext
    protected lateinit var landscapeHost: LandscapeHost
    private var cropController: CropController? = null
    private lateinit var previewView: PreviewPhotoView
    private lateinit var glView: ObroRioSurfaceView
    private var cropButton: Button? = null
    var mode: Mode = Mode.MODE_PREVIEW
    /**
     * Starts at -1. The first scroll wraps it into [0, 24): -1 plus a delta of -0.5 gives ((-1.5 %
     * 24) + 24) % 24 = 22.5.
     */
    private var hourOffset = -1f
    /**
     * Scratch point reused by computeHorizonY for matrix mapping, so no array is allocated per
     * call.
     */
    private val viewPoint = FloatArray(2)

    private val locationInfo: LocationManager = Host.getInstance().getModel().getLocationManager()

    /**
     * Runs when the GL surface is created. A new Location2 is made on each event, and selection is
     * deferred to the main thread with a viewDestroyed check at every hop.
     */
    private val surfaceListener: LibEventListener<LibEvent> = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            DebugLog.debug(logTag, "onEvent: onSurfaceCreated")
            if (viewDestroyed) return

            location = Location2(locationInfo, "valdeRoPreview")
            AndroidApp.getInstance().mainThreadController.postLater {
                if (viewDestroyed) return@postLater
                location.select("2640729", object : RsRunnable {
                    override fun run() {
                        if (viewDestroyed) return
                        createMomentModel()
                    }
                })
            }
        }

    }

    /**
     * Runs when loadTasks finishes. The landscape setup and the horizon sync are posted to the GL
     * renderer thread, because initLandscape adds children to the renderer's stage.
     */
    private val finishListener: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (viewDestroyed) return
            glView.renderer.getThreadController().post {
                onPreloadFinish()
                refreshHorizon()
            }
        }
    }

    /**
     * Re-applies the stage size to landscapeHost whenever the stage resizes.
     */
    private val resizeListener: Function1<Any, Unit> = { updateBounds() }

    private val touchListener = View.OnTouchListener { v, event -> handleTouch(v, event) }

    /**
     * Used only in MODE_PREVIEW and MODE_BLUR. Horizontal drags move the landscape's local hour
     * and tint the photo to the sky colour.
     */
    private val gestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!stageLoaded) return true
            hideHint()

            // stepWidth is the photo width divided by 24, so dragging across the full width moves
            // 24 hours. With a 1200 px photo, stepWidth is 50 and a 100 px drag to the right
            // (distanceX = -100) adds 2 hours.
            val hourDelta = (-distanceX / stepWidth)
            hourOffset += hourDelta
            hourOffset = (hourOffset % 24 + 24) % 24
            // The moment and sky are read on the landscape thread. The sky colour is then applied
            // on the UI thread as a multiply-only LightingColorFilter with an add value of 0.
            landscapeHost.threadController.post {
                val context = landscapeHost.context
                val contextMomentModel = context.momentModel

                val moment = context.moment
                moment.setLocalRealHour(hourOffset)
                contextMomentModel.start()
                val color = context.sky.getColor()
                val activity = getActivity()
                if (activity != null) {
                    activity.runOnUiThread { previewView.setColorFilter(LightingColorFilter(color, 0)) }
                }
            }
            return true
        }

        // Returning true from onDown lets the GestureDetector keep tracking the gesture. Otherwise
        // onScroll would never be delivered.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

    }

    /**
     * Builds the MomentModel, moves it to sunrise in horizon mode, queues the core textures into
     * loadTasks, and then completes preloadTask.
     */
    private fun createMomentModel() {
        val model = MomentModel(location, "Preview moment model")
        this.momentModel = model
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            // A sunrise value of 0 ends the method here. In that case the textures are not queued
            // and preloadTask is not completed.
            val localSunriseMs: Long = momentModel.day.sunRiseSet.getSunrise().takeIf { it != 0L }
                ?.let { Clock.localToGmt(it, momentModel.moment.timeZone) } ?: return
            // The GMT sunrise plus the zone offset is written as local time, so horizon editing
            // starts under sunrise lighting.
            val momentShiftMs: Long = Clock.toMillis(Clock.getTimeZoneOffset(momentModel.moment.timeZone))
            momentModel.moment.setLocalTime(momentShiftMs + localSunriseMs)
            momentModel.moment.invalidate()
        }
        val coreTexturesRepo = CoreView.getInstance().coreTexturesRepo
        val renderer = glView.renderer
        val texturesTask = coreTexturesRepo.load(renderer)
        loadTasks?.add(texturesTask)
        // Deferred so the texture task is already part of loadTasks when preloadTask completes.
        AndroidApp.getInstance().mainThreadController.postLater {
            preloadTask?.done()
        }
    }

    /**
     * Leaves crop controls in their normal state, lets subclasses react if the landscape changed,
     * marks the crop as done, and saves without exiting.
     */
    private fun acceptChanges() {
        cropController?.restoreNormalState()
        if (getLandscapeUpdated()) onCropCancelled()
        cropDone = true
        saveLandscapeOrRequestPermission(false)
    }

    /**
     * Maps the current mode to the view model's ControlMode for the next editing step.
     * MODE_PREVIEW only triggers the onCropCancelled hook.
     */
    private fun forwardChanges() {
        if (getLandscapeUpdated()) onCropCancelled()
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> {
                viewModel.onForwardClick(ControlMode.HORIZON_LEVEL)
            }
            Mode.MODE_CROP -> {
                cropController?.restoreNormalState()
                viewModel.onForwardClick(ControlMode.CROP)
            }
            Mode.MODE_BLUR -> {
                viewModel.onForwardClick(ControlMode.OUTLINE)
            }
            else -> {
            }
        }
    }

    private fun handleTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector != null && gestureDetector!!.onTouchEvent(event)
    }

    private fun onCropClick(view: View?) {
        if (photoData == null) return
        onAcceptClick()
    }

    /**
     * Save horizon level value from thumb position to manifest
     */
    private fun saveHorizonLevel(apply: Boolean) {
        if (photoData == null) return
        val data = photoData!!
        val info = data.landscapeInfo
        val manifest = info.manifest.copy()
        // In debug builds this checks that the manifest copy renders the same as the original
        // before it is edited.
        if (Flags.isDebug && info.manifest.toString() != manifest.toString()) {
            throw IllegalStateException("manifests mismatch")
        }
        val defaultView = manifest.defaultView
        defaultView.horizonLevel = (previewView.getHorizonLevel() * data.scale).toInt()
        info.setManifest(manifest)
        // With apply false the manifest is replaced but info.apply() is not called. Drags use
        // this, and onStop passes true.
        if (apply) info.apply()
    }

    /**
     * Only photos taller than wide can qualify. Example: a 1000x800 content section and a 600x900
     * photo give a preview width of 800 / 900 * 600 = 533, which leaves 467 px that must hold the
     * button plus two margins.
     */
    private fun canFitRightButton(): Boolean {
        val photo = previewView.getPhoto()
        if (photo == null) return false
        if (photo.getHeight() <= photo.getWidth()) {
            return false
        }
        val view = getView()
        if (view == null) return false
        val contentSection = view.findViewById<View>(R.id.content_section)
        if (contentSection == null) return false
        val button = contentSection.findViewById<View>(R.id.button)
        if (button == null) return false
        // measure(0, 0) passes UNSPECIFIED specs, which yields the button's natural width.
        button.measure(0, 0)
        val measuredWidth = button.getMeasuredWidth()
        val separatorWidth: Int = getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2
        val previewViewWidth: Int = (contentSection.getHeight() / photo.getHeight().toFloat() * photo.getWidth()).toInt()
        return contentSection.getWidth() - previewViewWidth >= measuredWidth + separatorWidth
    }

    private fun showSwipeHint() {
        AndroidApp.getInstance().mainThreadController.postLater {
            showHint(guideContainer, ErrorStrings.get("Swipe the screen to see weather changes over time"))
        }
    }

    /**
     * Runs on the renderer thread after loadTasks finishes. It creates the landscape host on the
     * stage and sizes it, and only then marks the stage loaded.
     */
    private fun initLandscape() {
        val stage = glView.renderer.getStage()
        if (stage == null) throw IllegalStateException("Required value was null.")
        val renderer = glView.renderer
        landscapeContext = LandscapeContext(renderer, momentModel, null)
        landscapeHost = LandscapeHost(landscapeContext)
        stage.addChild(landscapeHost)
        updateBounds()
        stage.onResize.add(resizeListener)
        landscapeReady = true
        // The swipe hint is shown only in preview mode, because only preview and blur modes
        // install the scroll detector.
        if (mode == Mode.MODE_PREVIEW) showSwipeHint()
        syncLandscapeHorizon()
        stageLoaded = true
    }

    /**
     * On portrait tablets the bottom button is used, otherwise the right-hand button. Its label
     * depends on whether the photo has sky, so photoData must already be loaded.
     */
    private fun updateBlurButtons() {
        val useBottomButton = isPortrait() && AndroidFlags.isTablet
        val view = getView() ?: return
        val section = view.findViewById<View>(R.id.blur_container)
        val bottomButton = view.findViewById<View>(R.id.bottom_container).findViewById<Button>(R.id.button)
        val rightButton = section.findViewById<Button>(R.id.right_button)
        ViewVisibilityUtils.setVisible(bottomButton, useBottomButton)
        ViewVisibilityUtils.setVisible(rightButton, !useBottomButton)
        val button = if (useBottomButton) bottomButton else rightButton
        button.text = if (photoData!!.hasSky()) ErrorStrings.get("Next") else ErrorStrings.done()
        button.setOnClickListener(View.OnClickListener { view -> onNextClick(view) })
    }

    private fun onNextClick(buttonView: View?) {
        onAcceptClick()
    }

    /**
     * Hides both candidate buttons and then shows one. It also picks menuResId, forward when there
     * is sky and sky is wanted, accept otherwise. The right-hand button needs a landscape tablet
     * and enough room beside the photo.
     */
    private fun updateHorizonButtons() {
        if (mode != Mode.MODE_HORIZON_LEVEL) return
        val orientation = getResources().getConfiguration().orientation
        val view = requireView()
        val rightButton = view.findViewById<View>(R.id.preview_container).findViewById<Button>(R.id.button)
        ViewVisibilityUtils.setVisible(rightButton, false)
        val bottomButton = view.findViewById<View>(R.id.bottom_container).findViewById<Button>(R.id.button)
        ViewVisibilityUtils.setVisible(bottomButton, false)
        val useRightButton = orientation == Configuration.ORIENTATION_LANDSCAPE && AndroidFlags.isTablet && canFitRightButton()
        val button = if (useRightButton) rightButton else bottomButton
        ViewVisibilityUtils.setVisible(button, true)
        button.setOnClickListener(View.OnClickListener { view -> onForwardClick(view) })
        val defaultView = photoData!!.landscapeInfo.manifest.defaultView
        if (photoData!!.hasSky() && defaultView.wantSky) {
            button.text = ErrorStrings.get("Next")
            menuResId = R.menu.sky_eraser_forward
        } else {
            button.text = ErrorStrings.done()
            menuResId = R.menu.sky_eraser_accept
        }
    }

    private fun onForwardClick(buttonView: View?) {
        if (photoData == null) return
        onAcceptClick()
    }

    /**
     * Places the guide just above the photo when it fits, leaving a gap of two margins. Example:
     * photo top 200, guide height 120 and margin 16 give a translationY of 48. Otherwise the guide
     * stays at the top.
     */
    private fun positionGuide() {
        val photoRect = previewView.getPhotoRect()
        guideContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val guideHeight: Float = guideContainer.getMeasuredHeight().toFloat()
        if (guideHeight < photoRect.top) {
            val margin: Int = getResources().getDimensionPixelSize(R.dimen.base_content_margin)
            guideContainer.setTranslationY(photoRect.top - guideHeight - margin * 2)
        } else {
            guideContainer.setTranslationY(0f)
        }
    }

    /**
     * The horizon thumb may not rise above the guide's bottom edge plus one margin.
     */
    private fun updateHorizonThreshold() {
        val measuredHeight: Int = guideContainer.getMeasuredHeight()
        val margin: Int = getResources().getDimensionPixelSize(R.dimen.base_content_margin)
        val translationY: Float = guideContainer.getTranslationY()
        previewView.setMaxHorizonThreshold((translationY + margin + measuredHeight).toInt())
    }

    private fun refreshHorizon() {
        if (landscapeReady) syncLandscapeHorizon() else DebugLog.debug(logTag, "updateSkyHorizon: stage NOT loaded yet")
    }

    /**
     * Installs a new preview bitmap or, when given null, only refreshes the state. It also updates
     * stepWidth and completes bitmapLoadTask. In horizon mode it seeds the thumb and may start the
     * horizon loader.
     */
    fun onPreviewReady(bitmap: Bitmap?) {
        DebugLog.debug(logTag, "onPreviewReady")
        // the previous bitmap is recycled after the new one is attached
        val oldPhoto: Bitmap? = if (bitmap != null && photo != null && photo != bitmap) photo else null
        ViewVisibilityUtils.doOnLayout(previewView) {
            if (getActivity() != null) {
                updateHorizonButtons()
            }
        }
        previewView.setPreviewChanged {
            layoutPreview()
        }
        if (bitmap != null) {
            photo = bitmap
            previewView.setPhoto(bitmap)
        }
        val currentPhoto = photo
        if (currentPhoto != null) {
            stepWidth = currentPhoto.getWidth() / 24f
        }
        val loadTask = bitmapLoadTask
        if (loadTask != null && !loadTask.isFinished()) loadTask.done()
        if (oldPhoto != null) oldPhoto.recycle()
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            // check if photo has horizon level defined
            previewView.setHorizonLevelListener(this)
            val data = photoData!!
            val defaultView = data.landscapeInfo.manifest.defaultView
            val hasHorizonLevel = defaultView.isHorizonLevelSet

            // without a stored horizon level start from the middle of the photo and load it
            var horizonLevel = defaultView.horizonLevel.toFloat() / data.scale
            if (!hasHorizonLevel) {
                horizonLevel = (data.photo.getHeight() / 2).toFloat()
                previewView.setHorizonLevelChanged(true)
            }
            previewView.setHorizonLevel(horizonLevel)
            if (!hasHorizonLevel) {
                horizonLevelLoading = true
                loadHorizonLevel()
            }
            // If the stage is not loaded yet, onPreloadFinish hides the progress later instead.
            if (stageLoaded) {
                hideProgress()
                hideSplash()
            }
        }
    }

    /**
     * Runs on the renderer thread. Progress and splash work is posted to the main thread. Because
     * && binds tighter than ||, horizon and blur modes wait until a photo exists and no horizon
     * load is running.
     */
    private fun onPreloadFinish() {
        DebugLog.debug(logTag, "glOnPreloadFinish")
        initLandscape()
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_CROP || photo != null && !horizonLevelLoading) {
            AndroidApp.getInstance().mainThreadController.post {
                hideProgress()
                // With no photo outside crop mode, the view model is told the photo is missing and
                // the splash stays up.
                if (photo == null && mode != Mode.MODE_CROP) {
                    if (isDetached()) return@post
                    viewModel.onPhotoMissing()
                    return@post
                }
                hideSplash()
            }
        }
    }

    /**
     * Crop mode always accepts. Other modes go forward to the sky step when the photo has sky and
     * the manifest wants it, and accept otherwise.
     */
    private fun onAcceptClick() {
        if (photoData == null) return
        if (mode == Mode.MODE_CROP) {
            acceptChanges()
            return
        }
        val defaultView = photoData!!.landscapeInfo.manifest.defaultView
        if (photoData!!.hasSky() && defaultView.wantSky) forwardChanges() else acceptChanges()
    }

    /**
     * Sizes and centres the GL view over the photo's rectangle as mapped by the photo-to-view
     * matrix. The landscape then lines up with the bitmap. It returns early before the first
     * layout or without a photo.
     */
    private fun layoutPreview() {
        if (previewView.getWidth() == 0) return
        val photo = previewView.getPhoto()
        if (photo == null) return
        val rect = RectF(0f, 0f, photo.getWidth().toFloat(), photo.getHeight().toFloat())
        val matrix: Matrix = previewView.getPhotoToView()
        matrix.mapRect(rect)

        /* Setup landscape size */
        val params = glView.getLayoutParams()
        val view = getView() ?: return
        val container = view.findViewById<ViewGroup>(R.id.main_content)
        container.setBackgroundColor(Color.BLACK)
        params.height = view.getHeight()
        params.width = view.getWidth()
        glView.setTranslationY(0f)
        glView.setTranslationX(0f)
        val pl = previewView.getLayoutParams()

        if (pl is ViewGroup.MarginLayoutParams && params is ViewGroup.MarginLayoutParams) {
            params.leftMargin = pl.leftMargin
            params.rightMargin = pl.rightMargin
        }
        // Example: a photo mapping to 600x900 inside a 1000 px wide preview gives a 600x900 GL
        // view shifted right by 200. A wide photo is centred vertically instead.
        if (rect.width() < previewView.getWidth()) {
            // photo is narrower than the preview view
            params.height = rect.height().toInt()
            params.width = rect.width().toInt()
            glView.setTranslationX((previewView.getWidth() - rect.width().toInt()) / 2f)
            glView.setTranslationY(0f)
        } else {
            glView.setTranslationX(0f)
            params.width = rect.width().toInt()
            params.height = rect.height().toInt()
            glView.setTranslationY((previewView.getHeight() - rect.height().toInt()) / 2f)
        }
        glView.setLayoutParams(params)
        // The GL view has moved, so the horizon y, the guide position and the thumb limit are
        // recomputed.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            refreshHorizon()
            positionGuide()
            updateHorizonThreshold()
        }
    }

    private fun hideSplash() {
        if (!ViewVisibilityUtils.isVisible(splashView)) return
        SplashHelper.hide(splashView)
    }

    /**
     * Creates the GL view and the load tasks, wires touch and insets handling per mode, and starts
     * loadTasks last. By that point every child task has been added and finishListener is set.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(rootView: View) {
        landscapeReady = false
        splashView = rootView.findViewById(R.id.splash)
        DebugLog.debug(logTag, "init: mode=" + mode)
        val context = getContext()
        val appContext = context?.applicationContext
        val c = ParentTask()
        glView = ObroRioSurfaceView(appContext)
        glView.events.add(surfaceListener)

        val container = rootView.findViewById<ViewGroup>(R.id.main_content)
        if (mode == Mode.MODE_CROP) {
            // In crop mode the content gets a 5 mm margin converted to pixels. The bottom margin
            // also leaves room for the button's height plus two content margins.
            val margin: Int = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM, 5f, rootView.getContext().getResources().getDisplayMetrics()).toInt()
            val params = container.getLayoutParams() as FrameLayout.LayoutParams
            params.leftMargin = margin
            params.rightMargin = margin
            params.topMargin = margin
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.blue_button_heght) +
                    getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2
            container.setLayoutParams(params)
        }
        container.addView(glView)

        val task = ListenerTask()
        c.add(task)
        preloadTask = task
        this.container = rootView.findViewById(R.id.container)
        previewView = rootView.findViewById(R.id.preview_view)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.container?.setOnApplyWindowInsetsListener { view, insets -> onApplyInsets(view, insets) }
        }
        bitmapLoadTask = ListenerTask()
        bitmapLoadTask?.let {
            it.setName("bitmapLoadTask")
            c.add(it)
            it.start()
        }

        // A photo set before the view existed is applied now.
        if (mode == Mode.MODE_PREVIEW && photo != null) {
            onPreviewReady(photo)
        }
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
            gestureDetector = GestureDetector(appContext, gestureListener)
            this.container?.setOnTouchListener(touchListener)

            val cardView = rootView.findViewById<ViewGroup>(R.id.card_view)
            val lp = cardView.getLayoutParams()
            if (lp is ViewGroup.MarginLayoutParams) {
                // In preview and blur modes the card view's bottom margin is cleared.
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0)
                cardView.setLayoutParams(lp)
            }
        }
        loadTasks = c
        c.onFinishCallback = finishListener
        c.start()
        updateHorizonButtons()
    }

    /**
     * The insets are given to previewView and then consumed so children do not apply them again.
     */
    private fun onApplyInsets(view: View?, insets: WindowInsets): WindowInsets {
        val viewInsets = WindowInsetsUtils.getInsets(insets)
        previewView.setInsets(viewInsets)
        return WindowInsetsUtils.consume(insets)
    }

    /**
     * Skips a stage with zero width, which is not measured yet.
     */
    private fun updateBounds() {
        val stage = glView.renderer.getStage() ?: return
        if (stage.width == 0) return
        landscapeHost.setBounds(0f, 0f, stage.width.toFloat(), stage.height.toFloat())
    }

    /**
     * The horizon y is converted into GL-view coordinates. For example, y 350 with translationY
     * 100 gives 250. A negative result is not applied. The work runs on the landscape thread,
     * directly or by posting.
     */
    private fun syncLandscapeHorizon() {
        val y: Int = computeHorizonY()
        val c = (y - glView.getTranslationY().toInt())
        if (c < 0) return
        val b: Landscape = landscapeHost.landscape
        if (!landscapeHost.threadController.isCurrentThread()) {
            landscapeHost.threadController.post {
                applyHorizon(b, c)
            }
        } else {
            applyHorizon(b, c)
        }
    }

    /**
     * Uses loader id 10. When it finishes, the level is re-read from the manifest into the thumb.
     * The loader is destroyed so a later initLoader with the same id creates a fresh loader
     * instead of redelivering the old result.
     */
    private fun loadHorizonLevel() {
        DebugLog.info(logTag, "loadHorizonLevel:")
        val loaderManager: LoaderManager = LoaderManager.getInstance(this)
        val callbacks: LoaderManager.LoaderCallbacks<Any> = object : LoaderManager.LoaderCallbacks<Any> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any> {
                showProgressView()
                val loader = HorizonLevelLoader(getActivity())
                loader.setPhotoData(getDataHolder().getPhotoData())
                return loader
            }

            override fun onLoadFinished(loader: Loader<Any>, data: Any?) {
                DebugLog.info(logTag, "onHorizonLevelLoaded: ")
                val eraserData = photoData!!
                val defaultView = eraserData.landscapeInfo.manifest.defaultView
                previewView.setHorizonLevel(defaultView.horizonLevel.toFloat() / eraserData.scale)
                refreshHorizon()
                loaderManager.destroyLoader(loader.getId())
                horizonLevelLoading = false
                if (stageLoaded) {
                    hideProgress()
                    hideSplash()
                }
            }

            override fun onLoaderReset(loader: Loader<Any>) {
            }
        }
        loaderManager.initLoader(10, null, callbacks)
    }

    /**
     * Blurs the mask only when params are given, masks the photo with it, and recycles the
     * temporary blurred mask. The caller owns the returned bitmap. Crop mode masks without
     * rotation.
     */
    protected fun blurPreview(photo: Bitmap, mask: Bitmap, params: BlurParams?): Bitmap {
        val util = blurUtil ?: throw IllegalStateException("Required value was null.")
        var blurredMask: Bitmap? = if (params == null) null else util.blurWithSampling(mask, params.radius, params.scale)
        if (blurredMask == null) blurredMask = mask
        val rotation = if (mode == Mode.MODE_CROP) 0 else getRotation2(photoData!!.landscapeInfo)
        val preview = BitmapMasker.maskBitmap(rotation, photo, blurredMask)
        if (blurredMask != mask) {
            blurredMask.recycle()
        }
        return preview
    }

    /**
     * Writes the pixel level into a manifest copy, applies it, and re-lays out the landscape. When
     * the landscape has no info, it only re-lays out.
     */
    private fun applyHorizon(landscape: Landscape, i: Int) {
        val info = landscape.info
        if (info != null) {
            val manifest = info.manifest.copy()
            val defaultView = manifest.defaultView
            defaultView.horizonLevel = i
            info.setManifest(manifest)
            info.apply()
        }
        landscape.layout()
    }

    protected open fun onCropCancelled() {}

    private val cropViewContainer: ViewGroup
        get() {
            val view = requireView()
            return view.findViewById<ViewGroup>(R.id.crop_view_container)
        }

    /**
     * Horizon and blur modes use guide_section, and preview and crop modes use
     * preview_guide_section.
     */
    private val guideContainer: ViewGroup
        get() {
            val view = requireView()
            when (mode) {
                Mode.MODE_HORIZON_LEVEL -> return view.findViewById<ViewGroup>(R.id.guide_section)
                Mode.MODE_PREVIEW -> return view.findViewById<ViewGroup>(R.id.preview_guide_section)
                Mode.MODE_CROP -> return view.findViewById<ViewGroup>(R.id.preview_guide_section)
                else -> return view.findViewById<ViewGroup>(R.id.guide_section)
            }
        }

    /**
     * In preview mode the "horizonLevel" argument is mapped through the photo-to-view matrix. It
     * defaults to the photo height, which is its bottom edge. Horizon mode uses the thumb's y, and
     * other modes return -1.
     */
    private fun computeHorizonY(): Int {
        var y = -1f
        if (mode == Mode.MODE_PREVIEW) {
            // compute horizon y in preview mode
            viewPoint[0] = 0f
            val bundle = requireArguments()
            val bitmap = photo
            if (bitmap == null) throw IllegalStateException("Required value was null.")
            viewPoint[1] = bundle.getInt("horizonLevel", bitmap.getHeight()).toFloat()
            val matrix: Matrix = previewView.getPhotoToView()
            matrix.mapPoints(viewPoint)
            y = viewPoint[1]
        } else if (mode == Mode.MODE_HORIZON_LEVEL) {
            y = previewView.getThumbVerticalPosition().toFloat()
        }
        return y.toInt()
    }

    /**
     * Called by previewView while the thumb moves. It stores the level and pushes it into the GL
     * landscape.
     */
    override fun onHorizonLevelChanged(level: Float, apply: Boolean) {
        saveHorizonLevel(apply)
        refreshHorizon()
    }

    /**
     * Crop mode finishes with a result if finishOnExit or a crop was accepted, and exits
     * otherwise. Other modes exit only after a back-press save, and finish with a result
     * otherwise.
     */
    protected override fun onLandscapeReady() {
        if (mode == Mode.MODE_CROP) {
            if (finishOnExit || cropDone) {
                viewModel.finishWithResult()
            } else {
                viewModel.exit()
            }
        } else if (exitRequested) {
            viewModel.exit()
        } else {
            viewModel.finishWithResult()
        }
        super.onLandscapeReady()
    }

    /**
     * Applies newly loaded photo data for the current mode and then refreshes the options menu.
     * onPhotoDataApplied runs last for subclasses.
     */
    override fun onPhotoDataLoaded(photoData: Landscape2) {
        super.onPhotoDataLoaded(photoData)
        DebugLog.debug(logTag, "onPhotoDataLoaded")

        // restore blur params from manifest
        val maskBlurRadius = photoData.landscapeInfo.getDefaultView().manifest.maskBlurRadius
        // NaN means no blur was stored, so blurParams keeps its previous value.
        if (!maskBlurRadius.isNaN()) {
            blurParams = BlurParams(
                    maskBlurRadius * 24f + 1,
                    photoData.landscapeInfo.getDefaultView().manifest.maskBlurScale)
        }
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            // The blurred and masked preview goes through onPreviewReady, which seeds the horizon
            // thumb before the guide is positioned.
            onPreviewReady(blurPreview(photoData.photo, photoData.mask, blurParams))
            showHint(guideContainer, ErrorStrings.get("Set horizon level"))
            positionGuide()
            updateHorizonThreshold()
        } else if (mode == Mode.MODE_BLUR) {
            if (photoData.hasSky()) {
                cropButton?.setText(ErrorStrings.get("Next"))
                menuResId = R.menu.sky_eraser_forward
            } else {
                cropButton?.setText(ErrorStrings.done())
                menuResId = R.menu.sky_eraser_accept
            }
        } else if (mode == Mode.MODE_PREVIEW && restored) {
            if (photo == null && photoData.photo != null && photoData.mask != null) {
                onPreviewReady(
                        BitmapMasker.maskBitmap(
                                getRotation2(photoData.landscapeInfo),
                                photoData.photo,
                                photoData.mask))
            }
        } else if (mode == Mode.MODE_CROP) {
            // In crop mode the content loads when sky is not wanted and a photo exists, or when no
            // preview exists yet and both photo and mask exist.
            val sureload = (photo == null && photoData.photo != null && photoData.mask != null)
            val wantSky: Boolean = photoData.landscapeInfo.manifest.defaultView.wantSky
            if (!wantSky && photoData.photo != null || sureload) {
                // The GL landscape is hidden, without being removed from the layout, when the
                // manifest does not want sky.
                glView.setVisibility(if (wantSky) View.VISIBLE else View.INVISIBLE)
                stepWidth = cropViewContainer.getWidth() / 24f
                // Passing null completes bitmapLoadTask and refreshes the state without replacing
                // the shown bitmap.
                onPreviewReady( /*bitmap*/null)

                var bitmap = photoData.photo
                if (photoData.mask != null) {
                    bitmap = blurPreview(photoData.photo, photoData.mask, blurParams)
                }
                cropController?.let {
                    it.setData(photoData, bitmap)
                    it.setFrameVisible(true)
                    it.setControlsVisible(true)
                }
                cropButton?.setText(ErrorStrings.done())
                previewView.setInCropMode(true)
            }
        }
        if (getActivity() != null) {
            getActivity()!!.invalidateOptionsMenu()
        }
        onPhotoDataApplied()
    }

    protected open fun onPhotoDataApplied() {}

    /**
     * Releases the bitmap, the preview view and the crop controller.
     */
    override fun recycleResources() {
        if (photo != null) {
            photo!!.recycle()
        }
        photo = null
        previewView.release()
        if (cropController != null) {
            cropController!!.release()
        }
        cropController = null
    }

    /**
     * Before photo data arrives, a bitmap is always required.
     */
    override fun requiresBitmap(): Boolean {
        return if (photoData != null) photoData!!.landscapeInfo.manifest.defaultView.wantSky else true
    }

    /**
     * Preview mode needs photo data only when the fragment was restored.
     */
    protected override fun requiresPhotoData(): Boolean {
        return if (mode != Mode.MODE_PREVIEW) super.requiresPhotoData() else restored
    }

    /**
     * Button placement is recomputed after the next layout, when the new sizes are known.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ViewVisibilityUtils.doOnLayout(previewView) {
            updateHorizonButtons()
        }
        if (mode == Mode.MODE_CROP) {
            cropController?.onConfigurationChanged(newConfig)
        } else if (mode == Mode.MODE_BLUR) {
            updateBlurButtons()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * An explicit menuResId wins. Crop mode otherwise asks the controller for its menu, and other
     * modes show the empty menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu)
        } else if (mode == Mode.MODE_CROP) {
            if (cropController != null) {
                val res: Int = cropController!!.getMenuResId()
                if (res > 0) {
                    inflater.inflate(res, menu)
                }
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.preview_layout, container, false)
        viewDestroyed = false
        return rootView
    }

    /**
     * viewDestroyed is set first so pending posts return. The GL view is detached and its renderer
     * thread stopped before the host, moment model and location are disposed. The lateinit checks
     * cover a view torn down before those were created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        previewView.setPreviewChanged(null)
        viewDestroyed = true
        if (blurUtil != null) {
            blurUtil!!.dispose()
        }
        if (cropController != null) {
            cropController!!.onDestroyView()
        }
        if (!this::glView.isInitialized) return
        val group = glView.getParent() as ViewGroup
        group.removeView(glView)
        glView.renderer.getThreadController().stop(true)
        if (this::landscapeHost.isInitialized) {
            val host = landscapeHost
            if (stageLoaded) {
                host.onResize.remove(resizeListener)
            }
            host.dispose()
        }
        if (this::momentModel.isInitialized) {
            momentModel.dispose()
        }
        if (this::location.isInitialized) {
            location.dispose()
        }
        glView.release()

        stageLoaded = false
    }

    /**
     * Routes the accept and forward menu items to the same paths as the buttons.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.getItemId() == R.id.accept) {
            acceptChanges()
            true
        } else if (item.getItemId() == R.id.forward) {
            forwardChanges()
            true
        } else {
            false
        }
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            previewView.requestApplyInsets()
        }
    }

    /**
     * In horizon mode the thumb level is saved and applied before stopping, so it persists without
     * an explicit accept.
     */
    override fun onStop() {
        // save horizon level to manifest on exit
        if (mode == Mode.MODE_HORIZON_LEVEL && photoData != null) {
            saveHorizonLevel(true)
            val defaultView = photoData!!.landscapeInfo.manifest.defaultView
            DebugLog.debug(logTag, "onStop: level=%d", defaultView.horizonLevel)
        }
        super.onStop()
    }

    /**
     * initViews must run first because it creates glView and previewView, which the mode set-up
     * and later callbacks use. Blur and crop modes inflate their panels into the crop container.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        val layoutInflater: LayoutInflater = getLayoutInflater()
        if (mode == Mode.MODE_BLUR) {
            val blurContainer = cropViewContainer
            layoutInflater.inflate(R.layout.blur_configuration_layout, blurContainer, true)
            updateBlurButtons()
        } else if (mode == Mode.MODE_CROP) {
            if (valdeRoActivity.isAnalyticsEnabled) {
                Analytics.logEvent("dse_crop", null)
            }
            val cropViewContainer = cropViewContainer
            layoutInflater.inflate(R.layout.cut_frame_fragment, cropViewContainer, true)
            val controller: CropController = CropController(this)
            controller.setHintVisible(false)
            controller.attach(cropViewContainer)
            cropController = controller
            cropButton = cropViewContainer.findViewById(R.id.button)
            cropButton?.setOnClickListener{view -> this.onCropClick(view)}
        }
        showProgress()
        blurUtil = BlurUtil(getActivity())
    }

    /**
     * Returns title of current screen mode
     */
    protected override fun getTitle(): String? {
        // Blur mode reads photoData, so the title must not be requested before the data loads.
        var result = ""
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> result = ErrorStrings.get("Horizon Level")
            Mode.MODE_CROP -> result = ErrorStrings.get("Pan and Crop")
            Mode.MODE_BLUR -> result = if (photoData!!.hasSky()) ErrorStrings.get("Sky edge") else ErrorStrings.get("Edit Landscape")
            Mode.MODE_PREVIEW -> result = ErrorStrings.get("Preview")
        }
        return result
    }

    /**
     * A blur or crop mode with updated data is saved before exiting. Otherwise, a photo without
     * sky with unsaved view changes sets exitRequested so that onLandscapeReady exits after the
     * save.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) return true
        val pd = photoData
        if (mode == Mode.MODE_BLUR &&
                saveOnExit && getLandscapeUpdated()) {
            onCropCancelled()
            saveLandscapeOrRequestPermission(true)
            return true
        }
        if (mode == Mode.MODE_CROP && saveOnExit) {
            cropController?.restoreNormalState()

            if (getLandscapeUpdated()) {
                onCropCancelled()
                saveLandscapeOrRequestPermission(true)
                return true
            }
        }
        if (pd != null && !photoData!!.hasSky()) {
            if (previewView.hasChanges() && saveOnExit) {
                exitRequested = true
                saveLandscapeOrRequestPermission(true)
                return true
            }
        }
        return false
    }

    /**
     * In crop mode the controller decides whether anything changed. It is false when no controller
     * exists.
     */
    override fun getLandscapeUpdated(): Boolean {
        return if (mode == Mode.MODE_CROP) {
            cropController?.isChanged() ?: false
        } else super.getLandscapeUpdated()
    }
}
