/*
 * Runs a multi-screen photo editing flow for one Landscape2: it moves the observable screen
 * through ControlMode states, loads the photo, requests a server inference whose returned mask
 * bitmap is tinted, scaled and attached to the photo, and saves the result through a ParentTask.
 * photoData is the shared edit that most methods read or replace, and photoLoadTask,
 * skyInferenceTask and saveTask each hold at most one running task, which their finish handlers
 * clear. The host's callbacks are invoked on navigation and results and are dropped in onCleared,
 * which also disposes photo data unless a save is running or a masked photo was backed up.
 * onViewCreated should run before saveLandscape, because the name-found handler reads its params.
 */
package valdero.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.obrorio.DisposeObroRioTask
import app.obrorio.debug.DebugLog
import app.obrorio.inference.ServerInferenceLogger
import app.obrorio.inference.ObroRioInferenceTask
import app.obrorio.model.ServerInferenceParams
import lib.android.AndroidApp
import lib.android.AppFlags
import rs.lib.mp.Analytics
import rs.lib.mp.CrashReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.strings.ThreadAssert
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.TaskEvent
import yo.host.Host
import yo.host.prefs.HostPrefs
import yo.host.ui.landscape.menu.action.ErrorMessage
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest
import yo.valdero.activity.PhotoLoadTask
import yo.valdero.core.Landscape2
import yo.valdero.core.SaveLandscapeTask
import yo.valdero.core.stream.UriImageStream
import yo.valdero.core.stream.ZipEntryPhotoStream

class EraserViewModel : ViewModel() {
    /**
     * The current edit. onNavigateToEdit and revertPhoto replace it with copies, and undoEdit
     * replaces it with its previous. Some methods require it (checkNotNull throws), while others
     * return early when it is null.
     */
    var photoData: Landscape2? = null

    /**
     * Empty until onViewCreated runs. It is read only for "param_remove_source" in onNameFound,
     * which defaults to false.
     */
    private var params: Bundle = Bundle()

    /**
     * Null until first set. Forward, outline, crop and restart set it, but the sky-editor and
     * eraser-choice navigation go through screenListener instead.
     */
    var screen = ObservableValue<ControlMode?>(null)
    var screenListener: ((ControlMode) -> Unit)? = null
    var onBack: (() -> Unit)? = null
    var onSkip: (() -> Unit)? = null
    @JvmField var onSaveError: ((ErrorMessage) -> Unit)? = null
    @JvmField var onSaveFinished: ((success: Boolean) -> Unit)? = null
    @JvmField var onPermissionDenied: (() -> Unit)? = null
    var onLoaded: ((Landscape2) -> Unit)? = null
    var onFinish: (() -> Unit)? = null

    /**
     * Set only when an inference started by requestServerSkyInference finishes without mask bytes.
     * Nothing here clears it.
     */
    private var error: RsError? = null
    private var photoLoadTask: PhotoLoadTask? = null
    /**
     * The photo that revertPhoto replaced, kept so that onCleared can dispose it unless it is
     * still the current photoData.
     */
    private var previousPhoto: Landscape2? = null

    /**
     * Finish handler of the name task queued in saveLandscape. When a name is found, it renames a
     * manifest copy and queues the actual save as the next child of the same parent saveTask. With
     * a null name nothing is queued, so the parent finishes after the name task alone.
     */
    private val onNameFound = { e: LibEvent? ->
        val task = (e as TaskEvent).task as FindLandscapeNameTask
        DebugLog.info(TAG, "onFindLandscapeNameFinish: name=${task.result}")
        val name = task.result
        if (name != null) {
            // Read now, but written to prefs only if the queued save succeeds.
            val landscapeCounter = task.landscapeCounter()
            checkNotNull(saveTask)
            val photo = checkNotNull(photoData)
            // The manifest is copied and set back rather than edited in place.
            val manifest = photo.landscape.getManifest().copy()
            manifest.setName(name)
            photo.landscape.setManifest(manifest)
            val task = SaveLandscapeTask(photo, name)
            task.setRemoveSource(params.getBoolean("param_remove_source", false))
            task.onFinishSignal.add {
              if (task.isSuccess()) {
                HostPrefs.putLong("savedAuthorLandscapeCounter", landscapeCounter)
              }
            }
            this.saveTask?.add(task, false, "successive")
        }
    }
    /**
     * Non-null exactly while a save runs. isSaving reads it, and saveLandscape refuses to start a
     * second save while it is set.
     */
    private var saveTask: ParentTask? = null
    /**
     * At most one inference at a time. Its finish handler or cancelSkyInference clears it.
     */
    private var skyInferenceTask: ObroRioInferenceTask? = null
    /**
     * True from the start of saveLandscape until its parent task finishes.
     */
    @JvmField val saving = ObservableValue(false)

    fun onViewCreated(params: Bundle) {
        this.params = params
    }

    /**
     * Only leaving ROTATE cancels the inference; leaving any other screen lets it keep running.
     */
    fun onScreenLeft(screen: ControlMode) {
        if (screen != ControlMode.ROTATE) return
        cancelSkyInference()
    }

    fun onForwardClick(screen: ControlMode) {
        DebugLog.info(TAG, "onForwardClick: $screen")
        moveToNextScreen(screen)
    }

    fun onBackClick() {
        onBack?.invoke()
    }

    fun onSkipClick() {
        onSkip?.invoke()
    }

    fun onNavigateToEdit() {
        DebugLog.info(TAG, "onNavigateToEdit")

        val photoData = this.photoData ?: return
        // Only an auto-masked photo is rebuilt: it is detached and replaced by a fresh copy that
        // shares its bitmap, photo info, origin and scale. The mask is not assigned to the copy
        // here.
        if (photoData.landscape.getDefaultView().getManifest().getWasSkyAutoMasked()) {
            photoData.detach()
            val photoDataCopy = createCopy(photoData)
            this.photoData = photoDataCopy
            photoDataCopy.photo = photoData.photo
            photoDataCopy.photoInfo = photoData.photoInfo
            photoDataCopy.originX = photoData.originX
            photoDataCopy.originY = photoData.originY
            photoDataCopy.scale = photoData.scale
            val baseManifest = photoData.landscape.getManifest()
            val landscapeInfo = photoDataCopy.landscape
            val manifest = photoDataCopy.landscape.getManifest().copy()
            // Each base view becomes a new view with wantSky on and the same horizon level. No
            // other view setting is carried over.
            manifest.getViews().clear()
            for (baseViewManifest in baseManifest.getViews()) {
                val view = LandscapeViewManifest(manifest)
                view.setWantSky(true)
                view.setHorizonLevel(baseViewManifest.getHorizonLevel())
                manifest.getViews().add(view)
            }
            // Orientations 1 and 2 are copied when present; missing ones are skipped.
            for (orientation in listOf(1, 2)) {
                val baseOrientedInfo = photoData.landscape.getManifest().getOrientationInfo(orientation) ?: continue
                manifest.setOrientationInfo(orientation, baseOrientedInfo)
            }
            landscapeInfo.setManifest(manifest)
        }
        screenListener?.invoke(ControlMode.SKY_EDITOR)
    }

    fun onNavigateToWelcome() {
        DebugLog.info(TAG, "onNavigateToWelcome")

        val photoData = this.photoData ?: return
        // Precondition: the default view must not want sky, otherwise check throws
        // IllegalStateException.
        check(!photoData.landscape.getDefaultView().manifest.wantSky)
        revertPhoto()
        screenListener?.invoke(ControlMode.ERASER_CHOICE)
    }

    fun onCancelClick() {
        onBack?.invoke()
    }

    /** The edit is done: the host answers with the landscape. */
    fun finishWithResult() {
        onFinish?.invoke()
    }

    /** Leaves the editor without a result. */
    fun exit() {
        onBack?.invoke()
    }

    /** The preview has no photo to show: the editor is left. */
    fun onPhotoMissing() {
        onBack?.invoke()
    }

    /** Params of a server inference whose mask could not be downloaded, kept for the manual editor. */
    private var inferenceParams: ServerInferenceParams? = null

    fun setInferenceParams(params: ServerInferenceParams) {
        inferenceParams = params
    }

    /**
     * When requiresBackup is true, the photo is marked backed up, which lets onCleared keep a
     * masked photo alive for the restored state. The photo parcel and the saving flag are stored
     * under fixed keys.
     */
    fun saveState(outState: Bundle, requiresBackup: Boolean) {
        DebugLog.info(TAG, "onSaveInstanceState: requiresBackup=%b", requiresBackup)
        if (requiresBackup) {
            photoData?.backedUp = true
        }
        outState.putParcelable("extra_photo_data", photoData)
        outState.putBoolean("extra_is_saving", isSaving())
    }

    override fun onCleared() {
        screen.removeAll()
        onBack = null
        onSkip = null
        onSaveError = null
        onPermissionDenied = null
        onSaveFinished = null
        onFinish = null
        saving.removeAll()

        var photoData = photoData
        // A running save owns the photo, so it is left alone here. Otherwise the photo is kept
        // only if it has a mask and is backed up: with mask set and backedUp true it survives, and
        // with a null mask it is disposed.
        if (photoData != null && !isSaving()) {
            if (photoData.mask == null || !photoData.backedUp) {
                photoData.dispose()
            }
        }
        // Skipped when it is the same object as the current photo, so that object is never
        // disposed twice here.
        previousPhoto?.takeIf { it !== photoData }?.dispose()
        onLoaded = null

        // Also asks the server to dispose any inference result it already produced.
        cancelSkyInference()
    }

    fun onOutlineClick() {
        screen.value = ControlMode.OUTLINE
    }

    fun onCropClick() {
        screen.value = ControlMode.CROP
    }

    /**
     * The old photo moves to previousPhoto and a fresh copy, built from it, becomes the current
     * edit.
     */
    private fun revertPhoto() {
        val photo = photoData ?: return
        previousPhoto = photo
        photoData = createCopy(photo)
    }

    // Asks for storage access first where the app requires it
    private fun checkStorageAccess(): Boolean {
        // When no check is required, the result is always true. An inaccessible folder is
        // forgotten and false is returned, which saveLandscape turns into onPermissionDenied.
        if (AppFlags.isStorageCheckRequired) {
            val landscapeStorage = Host.getInstance().getModel().getLandscapeStorage()
            if (!landscapeStorage.isStorageAccessible()) {
                landscapeStorage.forgetCurrentStorageFolder()
                return false
            }
        }
        return true
    }

    private fun moveToNextScreen(screenMode: ControlMode) {
        // Fixed forward order: ROTATE, ERASER_CHOICE, SKY_EDITOR, HORIZON_LEVEL, CROP, with
        // OUTLINE rejoining at HORIZON_LEVEL. Going forward from CROP or any other mode throws.
        val nextScreenMode = when (screenMode) {
            ControlMode.ROTATE -> ControlMode.ERASER_CHOICE
            ControlMode.ERASER_CHOICE -> ControlMode.SKY_EDITOR
            ControlMode.SKY_EDITOR -> ControlMode.HORIZON_LEVEL
            ControlMode.HORIZON_LEVEL -> ControlMode.CROP
            ControlMode.OUTLINE -> ControlMode.HORIZON_LEVEL
            else -> throw IllegalArgumentException("No next screen for $screenMode")
        }
        screen.value = nextScreenMode
    }

    /**
     * Decode failures are logged and the mask is dropped. If the photo bitmap is not loaded yet,
     * applying the mask waits for the running load. Once decoding succeeds and photoData exists,
     * the server dispose request is sent whether or not the mask gets applied.
     */
    private fun onMaskReceived(task: ObroRioInferenceTask) {
        val maskBytes = task.getMaskBytes()
        DebugLog.info(TAG, "onMaskReceived: success=${maskBytes != null}")
        if (maskBytes == null) return

        val maskBitmap = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes.size)
        if (maskBitmap == null) {
            DebugLog.info(TAG, "onMaskReceived: error decoding mask")
            ServerInferenceLogger.instance.logInferenceError("maskDecode")
            return
        }
        // Success is counted before photoData is checked.
        Analytics.logEvent("server_sky_inference_success", null)
        val landscape = photoData ?: return
        if (landscape.photo == null) {
            val loadTask = photoLoadTask
            if (loadTask != null) {
                DebugLog.info(TAG, "onMaskReceived: waiting for photo load task")
                // Runs after startPhotoLoad's own handler and applies the mask only if the load
                // succeeded.
                loadTask.onFinishSignal.add {
                    if (loadTask.isSuccess()) {
                        applyMask(landscape, maskBitmap)
                    }
                }
            }
            // With no load task to wait for, the mask is dropped and reported.
            if (photoLoadTask == null) {
                CrashReporter.logException(IllegalStateException("Photo NOT loaded"))
            }
        } else {
            applyMask(landscape, maskBitmap)
        }

        val inferenceParams = task.getResult()?.getParams()
        if (inferenceParams != null) {
            sendDisposeInferenceResults(inferenceParams)
        }
    }

    /**
     * Returns to ROTATE and requests inference, which reuses a task that is still running.
     */
    fun restartFromRotate() {
        screen.value = ControlMode.ROTATE
        requestServerSkyInference()
    }

    /**
     * Does not cancel the save. When it finishes, whatever photoData is current then is disposed
     * and saveTask is cleared. Without a running save this does nothing.
     */
    fun detachSaveTask() {
        val task = saveTask
        if (task != null) {
            task.onFinishSignal.add {
              photoData?.dispose()
              saveTask = null
            }
        }
    }

    /**
     * Handlers are removed before cancel, so onLoaded and any deferred mask application never run.
     */
    fun cancelPhotoLoad() {
        val task = photoLoadTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        photoLoadTask = null
    }

    /**
     * One load at a time: a second call throws "Task already running". The finish handler passes
     * the result to onLoaded, then clears the field so isPhotoLoading turns false.
     */
    fun startPhotoLoad(width: Int, loadFull: Boolean) {
        check(photoLoadTask == null) { "Task already running" }

        val photoData = checkNotNull(photoData)
        val task = PhotoLoadTask(photoData, width, loadFull)
        photoLoadTask = task
        task.onFinishSignal.add {
          DebugLog.info(TAG, "onLoadFinished: %s", task.getResult())
          onLoaded?.invoke(task.getResult())
          photoLoadTask = null
        }
        task.start()
    }

    /**
     * Main thread only. A running task is returned as is. The image comes from photoUri, or else
     * from the "photo.jpg" entry of the previous landscape, whose id is parsed as a URI. With
     * neither available, it throws Error.
     */
    fun requestServerSkyInference(): ObroRioInferenceTask {
        DebugLog.info(TAG, "requestServerSkyInference")
        ThreadAssert.assertMainThread()
        val currentTask = skyInferenceTask
        if (currentTask == null) {
            val photoData = checkNotNull(photoData)
            val context: Context = AndroidApp.getInstance().getContext()
            val uri = photoData.photoUri
            val imageStreamProvider =
                if (uri != null) {
                    UriImageStream(context, uri)
                } else {
                    val previous = photoData.previous ?: throw Error("NOT implemented")
                    ZipEntryPhotoStream(context, (Uri.parse(previous.landscape.id)), "photo.jpg")
                }
            val task = ObroRioInferenceTask(imageStreamProvider)
            skyInferenceTask = task
            task.onFinishSignal.add {
                skyInferenceTask = null
                if (task.getMaskBytes() == null) {
                    error = task.getError()
                } else {
                    onMaskReceived(task)
                }
            }
            task.start()
            return task
        }
        return currentTask
    }

    /**
     * Unlike requestServerSkyInference, this throws when a task is already running and records no
     * error when the mask is missing.
     */
    fun requestSkyInferenceWithParams(taskParams: ServerInferenceParams): ObroRioInferenceTask {
        DebugLog.debug(TAG, "requestServerSkyInferenceWithParams")
        ThreadAssert.assertMainThread()
        check(skyInferenceTask == null)

        val task = ObroRioInferenceTask(taskParams)
        skyInferenceTask = task
        task.onFinishSignal.add {
          skyInferenceTask = null
          if (task.getMaskBytes() != null) {
            onMaskReceived(task)
          }
        }

        task.start()
        return task
    }

    /**
     * A second save throws. New landscapes without a previous get a name lookup first, with the
     * save queued by onNameFound. Others save directly with a null name. On finish, the field and
     * saving are cleared, failures raise a generic error message, and then onSaveFinished gets the
     * result.
     */
    fun saveLandscape() {
        DebugLog.info(TAG, "saveLandscape")

        if (this.saveTask != null) {
            throw IllegalStateException("Save task already running")
        }
        if (!checkStorageAccess()) {
            onPermissionDenied?.invoke()
            return
        }
        val photo = checkNotNull(photoData)
        saving.value = true
        val task = ParentTask()
        if (photo.previous == null && photo.isNewLandscape()) {
            val nameTask = FindLandscapeNameTask()
            nameTask.onFinishSignal.add(onNameFound)
            task.add(nameTask, false, "successive")
        } else {
            task.add(SaveLandscapeTask(photo, null))
        }
        this.saveTask = task
        task.onFinishSignal.add {
          DebugLog.info(TAG, "saveLandscape: success=${task.isSuccess()}")
          this.saveTask = null
          saving.value = false
          if (!task.isSuccess()) {
            onSaveError?.invoke(ErrorMessage(ErrorStrings.get("Error"), true))
          }
          onSaveFinished?.invoke(task.isSuccess())
        }
        task.start()
    }

    /**
     * Fire-and-forget: the task is neither kept nor observed.
     */
    fun sendDisposeInferenceResults(taskParams: ServerInferenceParams) {
        DebugLog.info(TAG, "sendDisposeInferenceTaskResultsRequest: $taskParams")
        DisposeObroRioTask(taskParams).start()
    }

    /**
     * Does nothing without a current photo or its previous. Otherwise the current photo is
     * disposed and its previous becomes the edit.
     */
    fun undoEdit() {
        val photoData = photoData ?: return
        val previousPhotoData = photoData.previous ?: return
        photoData.dispose()
        this.photoData = previousPhotoData
    }

    /**
     * Handlers are removed first, so neither onMaskReceived nor the error assignment runs. If the
     * server already returned a result, its params are disposed.
     */
    fun cancelSkyInference() {
        val task = this.skyInferenceTask ?: return
        task.onFinishSignal.removeAll()
        this.skyInferenceTask = null
        task.cancel()
        val inferenceStatus = task.getResult()
        if (inferenceStatus != null) {
            sendDisposeInferenceResults(inferenceStatus.getParams())
        }
    }

    fun getError(): RsError? {
        return error
    }

    /**
     * True only when a task exists and has not finished.
     */
    fun isSkyInferenceRunning(): Boolean {
        return skyInferenceTask?.isFinished?.not() == true
    }

    fun isPhotoLoading(): Boolean {
        return photoLoadTask != null
    }

    fun isSaving(): Boolean {
        return saveTask != null
    }

    /**
     * Always consumes the back press, even when onBack is null.
     */
    fun handleBackPress(): Boolean {
        onBack?.invoke()
        return true
    }

    companion object {
        private const val TAG = "EraserViewModel"

        // Tints the server mask, scales it to the photo size and stores it as the photo's mask
        fun applyMask(photoData: Landscape2, mask: Bitmap) {
            val whiteMaskBitmap = mask.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(whiteMaskBitmap)
            val paint = Paint()
            paint.setColorFilter(PorterDuffColorFilter(-2359296, PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(mask, Matrix(), paint)
            mask.recycle()
            val scaleMaskBitmap = Bitmap.createScaledBitmap(whiteMaskBitmap, photoData.photo.width, photoData.photo.height, false)
            // A mask already at the photo's size comes back as the same bitmap.
            if (scaleMaskBitmap !== whiteMaskBitmap) whiteMaskBitmap.recycle()
            val oldMask = photoData.mask
            if (oldMask != null && !oldMask.isRecycled()) {
                oldMask.recycle()
            }
            DebugLog.info(TAG, "applyServerObroRio: mask scaled to ${scaleMaskBitmap.width}x${scaleMaskBitmap.height}")
            photoData.mask = scaleMaskBitmap
            val baseManifest = photoData.landscape.getManifest()
            val landscapeInfo = photoData.landscape
            val manifest = baseManifest.copy()
            val defaultView = manifest.getDefaultView()
            defaultView.setWasSkyAutoMasked(true)
            defaultView.setWantSky(true)
            landscapeInfo.setManifest(manifest)
        }

        /**
         * The copy gets a "#temp" LandscapeInfo of type "picture" that keeps only the source name;
         * every other manifest field starts at its default. The source is passed as the second
         * constructor argument.
         */
        fun createCopy(sourceLandscape: Landscape2): Landscape2 {
            val landscapeInfo = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.setType("picture")
            manifest.setName(sourceLandscape.landscape.getManifest().getName())
            landscapeInfo.setManifest(manifest)
            return Landscape2(landscapeInfo, sourceLandscape)
        }
    }
}
