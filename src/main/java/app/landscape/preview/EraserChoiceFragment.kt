/*
 * Shows the step where the user picks how the sky gets cut out of a new landscape photo: automatic
 * server detection or cutting it by hand, with a looping tutorial video and links to skip the
 * step. Next or the forward menu item reads the selected variant and either starts server sky
 * inference or switches the manifest to manual sky mode. A finished server task either moves
 * forward or, when it has no mask bytes, shows a toast or a retry/manual dialog. Skipping rewrites
 * the manifest for a sky-less landscape before handing control back to the view model. The video
 * is driven by surface callbacks, `prepareAsync` and the `isStopped` flag, and is torn down in
 * `onStop`.
 */
package app.landscape.preview

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children

import java.io.IOException

import app.obrorio.debug.DebugLog
import app.obrorio.inference.ServerInferenceLogger
import app.obrorio.inference.ObroRioInferenceTask
import app.obrorio.model.ServerInferenceParams
import valdero.viewmodel.ControlMode

import lib.android.DeviceType
import rs.lib.mp.Logger
import lib.android.ui.view.util.ViewVisibilityUtils

import rs.lib.mp.Analytics
import rs.lib.mp.CrashReporter
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.ExceptionUtil.stackTraceOf

import yo.app.R
import yo.valdero.core.Landscape2

class EraserChoiceFragment : ValdeRoFragment("EraserChoiceFragment") {
    private lateinit var toolbar: Toolbar
    private lateinit var surfaceView: TextureView
    private lateinit var imageBefore: ImageView
    /**
     * Set in `onStop` and cleared when the texture surface becomes available again; while true,
     * the player gets no data source, is not prepared and is not started.
     */
    private var isStopped = false
    /**
     * Kept index-parallel with `variantViews`: selection handlers assume radio i belongs to
     * variant view i.
     */
    private val radioButtons: MutableList<RadioButton> = mutableListOf()
    private val variantViews: MutableList<View> = mutableListOf()
    /**
     * Index of the chosen variant, 0 for automatic and 1 for manual. It lives on the fragment, so
     * a rebuilt view re-selects it in `populateVariants`.
     */
    private var selectedVariant = 0
    /**
     * Held only so `onDestroyView` can dismiss a dialog that is still showing.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * True in portrait or on any tablet; decides whether the before/after images container is
     * shown.
     */
    private val isWideLayoutMode: Boolean
        get() {
        return isPortrait || DeviceType.isTablet
    }

    /**
     * Looked up on every access; throws when the fragment has no view, so it is only usable
     * between `onCreateView` and `onDestroyView`.
     */
    private val detailsView: TextView
        get() = view?.findViewById<TextView>(R.id.details) ?: throw IllegalStateException("Required value was null.")

    /**
     * Registered on the before image in `updateSurfaceSize` and removed in `onStop`.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener {
            image,
            left,
            top,
            right,
            bottom,
            oldLeft,
            oldTop,
            oldRight,
            oldBottom
        ->
        onImageLayoutChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
    }

    override fun onLandscapeReady() {
        super.onLandscapeReady()
        // Once the landscape is ready there is nothing left to choose here, so the screen closes
        // with a result.
        this.viewModel.finishWithResult()
    }

    override fun getTitle(): String =
        ErrorStrings.get("Sky") + " - " + ErrorStrings.get("New landscape")

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation may have changed, so the images container visibility is worked out again
        // from the new state.
        view?.findViewById<View>(R.id.images)?.let { ViewVisibilityUtils.setVisible(it, isWideLayoutMode) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        setHasOptionsMenu(true)
        // Built as a fresh view each time; selection and player state are applied later by
        // `onViewCreated` and the surface listener.
        val view: ViewGroup = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false) as ViewGroup
        if (valdeRoActivity.isAnalyticsEnabled) {
            Analytics.trackEvent("dse_erase_choice", emptyMap())
        }
        imageBefore = view.findViewById(R.id.image_before)
        surfaceView = view.findViewById(R.id.surface_view)
        ViewVisibilityUtils.setVisible(view.findViewById<View>(R.id.images), isWideLayoutMode)
        surfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // A new surface means the fragment is visible again, so the stop flag is cleared
                // before the player is built; otherwise playback would stay blocked after an
                // earlier `onStop`.
                setStopped(false)
                onSurfaceAvailable()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = false

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        val link = view.findViewById<TextView>(R.id.link)
        val s = ErrorStrings.get("Skip")
        val ss = SpannableString(s)
        // The underline span covers the whole text, from 0 to its length.
        ss.setSpan(UnderlineSpan(), 0, ss.length, 0)
        link.text = ss
        link.setOnClickListener { x: View ->
            onSkipClick(x)
        }

        // In portrait the skip link sits under the content; in landscape it is hidden and the
        // left-side link below is used instead. Both finish the eraser step.
        ViewVisibilityUtils.setVisible(link, isPortrait)

        if (!isPortrait) {
            val leftLink = view.findViewById<TextView>(R.id.left_link)
            leftLink.text = ss
            leftLink.setOnClickListener { x: View ->
                onLeftSkipClick(x)
            }

            ViewVisibilityUtils.setVisible(leftLink, true)
        }

        val prompt = view.findViewById<TextView>(R.id.label_prompt)
        prompt.text = ErrorStrings.get("Make the sky reflect the weather - cut the sky out")

        // Portrait gets up to five lines at a fixed width; landscape squeezes the prompt onto one
        // full-width line.
        prompt.maxLines = if (isPortrait) 5 else 1
        val promptParams = prompt.layoutParams
        promptParams.width =
            if (isPortrait) resources.getDimensionPixelSize(R.dimen.new_photo_welcome_prompt_text_width) else LinearLayout.LayoutParams.MATCH_PARENT

        prompt.layoutParams = promptParams

        val button = view.findViewById<Button>(R.id.button)
        button.text = ErrorStrings.get("Next")
        button.setOnClickListener { x: View ->
            onNextClick(x)
        }

        val params = button.layoutParams
        // Only phones in portrait stretch the button to full width; tablets and landscape keep it
        // wrapped.
        params.width =
            if (isPortrait && !DeviceType.isTablet) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT

        button.layoutParams = params

        this.toolbar = view.findViewById(R.id.toolbar)
        return view
    }

    override fun onDestroy() {
        // Any server inference still in flight is cancelled before the view model is told the
        // screen was left.
        clearPendingState()
        viewModel.onScreenLeft(ControlMode.ROTATE)
        super.onDestroy()
    }

    override fun onDestroyView() {
        alertDialog?.let {
            it.dismiss()
            alertDialog = null
        }
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            // The forward menu item behaves the same as the Next button.
            proceedWithSelectedVariant()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // Runs only after a player has been created; once released, the player cannot be started
        // again until a new surface builds a new one.
        if (mediaPlayer != null) {
            imageBefore.removeOnLayoutChangeListener(layoutChangeListener)
            resetPlayer()
            releasePlayer()
            isStopped = true
        }
        super.onStop()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        detailsView.text = ErrorStrings.get("Your photo will be sent to YoWindow server to detect the sky.") +
            " " +
            ErrorStrings.get("The photo will NOT be kept on the server.")
        populateVariants(view)
    }

    override fun onBackPressed() : Boolean {
        if (viewModel.isSkyInferenceRunning()) {
            // Read before `clearPendingState`, which hides the progress view.
            val wasProgressVisible = isProgressViewVisible
            clearPendingState()
            ServerInferenceLogger.instance.logEvent("userPressedBack")
            // When the progress view was up, back only cancels the inference and keeps the user on
            // this screen.
            if (wasProgressVisible) {
                return true
            }
        }
        val landscapeViewer = viewModel.photoData
        // An earlier edit exists, so it is undone before default back handling runs.
        if (landscapeViewer?.previous != null) viewModel.undoEdit()
        return super.onBackPressed()
    }

    private fun onImageLayoutChanged(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
    }

    private fun onMaskDetectionFinished(task: ObroRioInferenceTask) {
        hideProgressView()
        val maskBytes = task.maskBytes
        // Null mask bytes is how a failed task shows up; success moves on to the next step.
        if (maskBytes == null) {
            showMaskError(task)
            return
        }
        viewModel.onForwardClick(ControlMode.ERASER_CHOICE)
    }

    private fun showMaskError(task: ObroRioInferenceTask) {
        val errorMessage = task.error?.errorMessage
        // A server error message goes to a toast; "sky_not_found" also skips the sky step, since
        // retrying cannot help.
        if (errorMessage != null) {
            val message = getErrorMessage(errorMessage)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            if ("sky_not_found" == errorMessage) finishEraserStep()
        } else {
            // Defaults for errors without a message: retry runs full detection again, and the
            // manual button goes straight to manual mode.
            var onTryAgain: () -> Unit = this::detectObroRioOnServer
            var onCutYourselfClick: () -> Unit = this::applyManualSkyMode
            when (task.error?.id) {
                "maskDownloadError" -> {
                    onTryAgain = {
                        task.result?.params?.let { params ->
                            runMaskTask(params)
                        }
                    }
                    val result = task.result
                    if (result != null) {
                        onCutYourselfClick = {
                            viewModel.setInferenceParams(result.params)
                            applyManualSkyMode()
                        }
                    }
                }
            }
            showErrorDialog(onTryAgain, onCutYourselfClick)
        }
    }

    private fun detectObroRioOnServer() {
        // A mask already auto-made by the server is reused, so no new request is sent.
        if (photoData.mask != null && photoData.landscapeInfo.getDefaultView().manifest.wasSkyAutoMasked) {
            DebugLog.log(logTag, "performServerSideObroRioDetection: using existing mask")
            viewModel.onForwardClick(ControlMode.ERASER_CHOICE)
        } else {
            val error = viewModel.getError()
            // A stored "sky_not_found" error blocks a new request; the user gets the toast and the
            // sky step is skipped.
            if (error == null || "sky_not_found" != error.errorMessage) {
                DebugLog.log(logTag, "performServerSideObroRioDetection")
                showProgressView()
                val task = viewModel.requestServerSkyInference()
                // The task reports back through its finish signal, which routes to
                // `onMaskDetectionFinished` on both success and failure.
                task.onFinishSignal.add { onMaskDetectionFinished(task) }
            } else {
                error.errorMessage?.let {
                    Toast.makeText(activity, getErrorMessage(it), Toast.LENGTH_LONG).show()
                }
                finishEraserStep()
            }
        }
    }

    /**
     * Known ids get fixed text and any other id is shown raw, e.g. "timeout" becomes "Error:
     * timeout".
     */
    private fun getErrorMessage(errorId: String): String = when {
        errorId == "sky_not_found" -> ErrorStrings.get("Sky not found")
        errorId == "unknown_error" -> ErrorStrings.get("Error") + ": " + ErrorStrings.get("Unknown")
        else -> ErrorStrings.get("Error") + ": " + errorId
    }

    private fun showErrorDialog(onTryAgain: () -> Unit, onCutYourselfClick: () -> Unit) {
        // A detached fragment has no activity to host the dialog, so nothing is shown.
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity)
        val contentView = layoutInflater.inflate(R.layout.alert_dialog_with_vertical_layout, null, false)
        val textView = contentView.findViewById<TextView>(R.id.text)
        textView.text = ErrorStrings.get("Error")
        val firstButton = contentView.findViewById<Button>(R.id.first_button)
        firstButton.text = ErrorStrings.get("Retry")
        val secondButton = contentView.findViewById<Button>(R.id.second_button)
        secondButton.text = ErrorStrings.get("Cut the sky yourself")

        builder.setView(contentView)
        // Cancelling with back or an outside tap runs no callback, so neither retry nor manual
        // mode happens.
        builder.setOnCancelListener { di ->
            onDialogCancelled(di)
        }
        val dialog = builder.create()
        firstButton.setOnClickListener { _ ->
            dismissAndRetry(dialog, onTryAgain)
        }
        secondButton.setOnClickListener { _ ->
            dismissAndProceedManually(dialog, onCutYourselfClick)
        }
        // Stored before showing so `onDestroyView` can dismiss it.
        alertDialog = dialog
        dialog.show()
    }

    private fun onDialogCancelled(di: DialogInterface) {}

    private fun dismissAndRetry(dialog: AlertDialog, onTryAgain: () -> Unit) {
        // The dialog is dismissed first, so a callback that opens a new error dialog does not
        // stack it on this one.
        dialog.dismiss()
        onTryAgain()
    }

    private fun dismissAndProceedManually(
        dialog: AlertDialog,
        onCutYourselfClick: () -> Unit
    ) {
        dialog.dismiss()
        onCutYourselfClick()
    }

    private fun runMaskTask(params: ServerInferenceParams) {
        showProgressView()
        val task = viewModel.requestSkyInferenceWithParams(params)
        task.onFinishSignal.add { onMaskDetectionFinished(task) }
    }

    private fun clearPendingState() {
        // Hides the progress view and cancels any sky inference; used by back handling and
        // `onDestroy`.
        hideProgressView()
        viewModel.cancelSkyInference()
    }

    private fun onSkipClick(e: View) {
        finishEraserStep()
    }

    private fun onLeftSkipClick(e: View) {
        finishEraserStep()
    }

    private fun onNextClick(e: View) {
        proceedWithSelectedVariant()
    }

    // The first variant is the automatic (server) detection
    private fun proceedWithSelectedVariant() {
        val isServerVariant = variantViews.indexOfFirst { it.isSelected } == 0
        if (isServerVariant) {
            detectObroRioOnServer()
        } else {
            applyManualSkyMode()
        }
    }

    private fun finishEraserStep() {
        // The manifest is reset to a sky-less landscape before the view model skips ahead.
        resetManifestForEraser(photoData)
        viewModel.onSkipClick()
    }

    private fun applyManualSkyMode() {
        // Manual mode must not race a running server request whose result could still arrive.
        if (viewModel.isSkyInferenceRunning()) {
            viewModel.cancelSkyInference()
        }

        val landscape = photoData
        val info = landscape.landscapeInfo
        // Edits go to a copy of the manifest, which is installed with `setManifest` only after
        // every field is set.
        val data = info.manifest.copy()

        val view = data.defaultView
        // Clearing the auto-masked flag stops `detectObroRioOnServer` from reusing a stale mask
        // later.
        view.setWasSkyAutoMasked(false)
        view.setWantSky(true)
        landscape.resetMask()
        view.resetMaskBlur()

        info.setManifest(data)
        viewModel.onForwardClick(ControlMode.ERASER_CHOICE)
    }

    private fun resetManifestForEraser(landscape: Landscape2) {
        val info = landscape.landscapeInfo
        val manifest = info.manifest.copy()
        val view = manifest.defaultView
        // A missing horizon defaults to the middle of the bitmap in scaled units, e.g. height 1000
        // and scale 0.5 give 250.
        if (!view.isHorizonLevelSet) {
            view.setHorizonLevel(landscape.bitmap.height / 2 * landscape.scale)
        }
        landscape.resetMask()
        manifest.setName("landscape")

        view.setWantSky(false)
        view.setWasSkyAutoMasked(false)
        view.resetMaskBlur()
        info.setManifest(manifest)
    }

    private fun startVideoIfVisible() {
        // A stopped fragment must not resize or start the player when a late prepare callback
        // arrives.
        if (isStopped) return
        updateSurfaceSize()
    }

    // Sizes the video surface to match the fitted bounds of the "before" image
    private fun updateSurfaceSize() {
        // Needs the before image to have a drawable and a measured size; the video surface takes
        // the image's drawn size, not the view size.
        val drawable = imageBefore.drawable
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        val drawableBounds = RectF()
        val viewBounds = RectF()
        drawableBounds[0f, 0f, intrinsicWidth.toFloat()] = intrinsicHeight.toFloat()
        viewBounds[0f, 0f, imageBefore.width.toFloat()] = imageBefore.height.toFloat()
        val matrix = Matrix()
        // CENTER scales uniformly by the smaller ratio, e.g. a 400x300 drawable in an 800x800 view
        // gets scale 2 and a surface of 800x600.
        matrix.setRectToRect(drawableBounds, viewBounds, Matrix.ScaleToFit.CENTER)
        val values = FloatArray(9)
        matrix.getValues(values)
        val layoutParams = surfaceView.layoutParams
        layoutParams.height = (intrinsicHeight * values[Matrix.MSCALE_Y]).toInt()
        layoutParams.width = (intrinsicWidth * values[Matrix.MSCALE_X]).toInt()
        imageBefore.addOnLayoutChangeListener(layoutChangeListener)
        // Posted so the new layout params and player start run after the current callback instead
        // of during it.
        handler.post {
            surfaceView.layoutParams = layoutParams
            preparePlayer()
        }
    }

    private fun preparePlayer() {
        mediaPlayer?.let {
            // Starts only when not stopped and not already playing, so repeated prepare or layout
            // calls do not restart the video.
            if (!isStopped && !it.isPlaying) {
                it.isLooping = true
                it.start()
            }
        }
    }

    private var mediaPlayer: MediaPlayer? = null

    private fun onSurfaceAvailable() {
        prepareVideoPlayer(surfaceView.surfaceTexture)
    }

    /**
     * The player is built on the texture's surface and prepared asynchronously; `onVideoPrepared`
     * then sizes the surface and starts playback.
     */
    private fun prepareVideoPlayer(surfaceTexture: SurfaceTexture?) {
        val mp = MediaPlayer()

        mp.setSurface(Surface(surfaceTexture))
        mp.setOnPreparedListener { player: MediaPlayer -> onVideoPrepared(player) }
        val assetFileDescriptor: AssetFileDescriptor = try {
            // A missing context or unreadable asset leaves no player, so `onStop` skips teardown.
            context?.assets?.openFd("tutorial/paris_scroll.mp4") ?: return
        } catch (e: IOException) {
            Logger.warn(stackTraceOf(e))
            this.mediaPlayer = null
            return
        }
        try {
            // While stopped, no data source is set and no prepare runs, so no prepared callback
            // follows.
            if (!isStopped) {
                mp.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset, assetFileDescriptor.length)
            }
        } catch (e: IOException) {
            Logger.warn(stackTraceOf(e))
            this.mediaPlayer = null
            return
        }
        try {
            // Preparation failures are logged and reported, but the player is still stored so
            // `onStop` can reset and release it.
            if (!isStopped) mp.prepareAsync()
        } catch (e: Exception) {
            Logger.error(e)
            CrashReporter.report(e)
        }
        this.mediaPlayer = mp
    }

    private fun onVideoPrepared(mp: MediaPlayer?) {
        startVideoIfVisible()
    }

    private fun releasePlayer() {
        // Release and reset swallow exceptions, so teardown in `onStop` always reaches
        // `super.onStop`.
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
        }
    }

    private fun resetPlayer() {
        try {
            mediaPlayer?.reset()
        } catch (e: Exception) {
        }
    }

    private fun populateVariants(v: View) {
        val variants = v.findViewById<ViewGroup>(R.id.variants)
        // Both lists are cleared along with the container, so rebuilding the view does not leave
        // stale entries that would break index matching.
        variants.removeAllViews()
        variantViews.clear()
        radioButtons.clear()
        // Inflated with the parent but not attached, so the layout params from the parent are
        // available to `setupVariantView`.
        var variant = ViewVisibilityUtils.getLayoutInflater(variants).inflate(R.layout.erasure_variant_layout_with_radio, variants, false)
        setVariantTexts(variant,
            ErrorStrings.get("Automatically"),
            ErrorStrings.get("May not be accurate"))

        setupVariantView(variant)
        variants.addView(variant)

        // Added second, so it is index 1; index 0 must stay the automatic variant that
        // `proceedWithSelectedVariant` checks.
        variant = ViewVisibilityUtils.getLayoutInflater(variants).inflate(R.layout.erasure_variant_layout_with_radio, variants, false)
        setupVariantView(variant)
        setVariantTexts(variant,
            ErrorStrings.get("Manually"),
            ErrorStrings.get("Cut the sky yourself"))

        variants.addView(variant)
        variant = variants.getChildAt(0)
        // Only the automatic variant gets the larger highlighted text sizes.
        applyHighlightedTextSizes(variant)
        variant = variants.getChildAt(selectedVariant)
        // Clicking the saved variant runs `onVariantSelected`, which syncs selection, radios and
        // the details notice; on first show this selects automatic.
        variant.performClick()
    }

    private fun applyHighlightedTextSizes(variant: View) {
        val durationTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size).toFloat()
        val summaryTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size).toFloat()
        val durationTextView = variant.findViewById<TextView>(R.id.duration)
        durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize)
        val summaryTextView = variant.findViewById<TextView>(R.id.summary)
        summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, summaryTextSize)
    }

    private fun setupVariantView(variantView: View) {
        val rp = variantView.layoutParams
        // Same width rule as the Next button: full width only on phones in portrait.
        rp.width = if (isPortrait && !DeviceType.isTablet) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT
        variantView.layoutParams = rp
        val radioContainer = variantView.findViewById<ViewGroup>(R.id.radio_container)
        // Takes the first RadioButton in the container; a variant without one adds no radio, which
        // would shift the index match between the two lists.
        val radio: View? = radioContainer.children.firstOrNull { it is RadioButton }
        if (radio != null) {
            if (radio !is RadioButton) throw IllegalStateException("Check failed.")
            radio.setOnClickListener { x: View ->
                onRadioSelected(radio, variantView, x)
            }

            radioButtons.add(radio)
        }
        // Tapping either the whole row or its radio leads to the same selection state.
        variantView.setOnClickListener { v: View ->
            onVariantSelected(variantView, v)
        }
        variantViews.add(variantView)
    }

    private fun onVariantSelected(variantView: View, v: View) {
        var selectedIndex = 0
        // Marks only the tapped view as selected and records its index, then checks the radio at
        // that same index.
        for ((i, view) in variantViews.withIndex()) {
            val isSelected = view == variantView
            view.isSelected = isSelected
            if (isSelected) {
                selectedIndex = i
                setSelectedVariant(i)
            }

        }
        for ((i, button) in radioButtons.withIndex()) {
            button.isChecked = selectedIndex == i
        }
    }

    private fun onRadioSelected(radio: View, variantView: View, x: View) {
        for ((i, button) in radioButtons.withIndex()) {
            // Mirrors `onVariantSelected` from the radio side, matching by identity and updating
            // the stored index.
            val isSelected = button === radio
            button.isChecked = isSelected
            if (isSelected) setSelectedVariant(i)
        }
        for (view in variantViews) {
            view.isSelected = view === variantView
        }
    }

    private fun setVariantTexts(variant: View, duration: String, summary: String) {
        val durationTextView = variant.findViewById<TextView>(R.id.duration)
        durationTextView.text = duration
        val summaryTextView = variant.findViewById<TextView>(R.id.summary)
        summaryTextView.text = summary
    }

    private fun setSelectedVariant(selectedVariant: Int) {
        this.selectedVariant = selectedVariant
        // The notice about sending the photo to the server is shown only while the automatic
        // variant is selected.
        ViewVisibilityUtils.setVisibleOrInvisible(detailsView, selectedVariant == 0)
    }

    private fun setStopped(stopped: Boolean) {
        this.isStopped = stopped
    }

    /**
     * This screen supplies its own toolbar from its layout.
     */
    fun hasDefaultToolbar(): Boolean = false
}
