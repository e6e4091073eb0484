/*
 * Loads the cover image for a LandscapeItem in stages and publishes the progress and result
 * through observables. loadCover first resolves landscape info, from LandscapeInfoCollection for
 * native ids or from a manifest load task otherwise. It then shows a low-res image via Picasso
 * through bitmapCallback, and tries an offline-only read of the full cover. On a hit it publishes
 * a cached CoverBitmap. On a miss, loadHighResCover hands the item to LandscapeCoverImageLoader,
 * whose loading and coverBitmap observables drive isLoading and coverResult. Local and content-URL
 * ids go through coverLoader instead, whose thumbnail result then starts the high-res load.
 * landscapeItem must be set before loadCover is called.
 */
package yo.host.ui.landscape.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.Logger
import rs.lib.mp.display.Point2
import rs.lib.mp.strings.ThreadAssert
import rs.lib.mp.event.CallbackAdapter
import rs.lib.mp.event.ObservableValue
import yo.host.nav.PicassoBitmapAwaiter
import yo.host.ui.landscape.loader.bitmap.CoverImageLoader
import yo.host.ui.landscape.cover.LandscapeCoverImageLoader
import yo.host.ui.landscape.cover.ThumbnailSizer
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo
import app.landscape.catalog.LandscapeCatalog
import lib.android.AndroidApp
import lib.android.coroutines.AppSchedulers
import lib.android.system.settings.LocationSettingsNavigator

class CoverViewModel : ViewModel() {
    val isLoading = ObservableValue(false)
    val coverResult = ObservableValue<CoverBitmap?>(null)
    @JvmField
    val photoAuthor = ObservableValue<String?>(null)
    @JvmField
    val hasNightView = ObservableValue(false)
    lateinit var landscapeItem: LandscapeItem
    var bitmapCallback: ((Bitmap) -> Unit)? = null
    private val landscapeLoader = LandscapeCoverImageLoader()
    /**
     * Read in init, so the value is computed when the instance is built, not on first use
     * elsewhere.
     */
    private val thumbnailSize by lazy {
        ThumbnailSizer.INSTANCE.getItemSize(appContext)
    }
    private val coverLoader = CoverImageLoader(appContext)
    private var loadJob: Job? = null
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    /**
     * A thumbnail from coverLoader is shown first and then triggers the high-res load. A null
     * result ends loading and publishes a null cover.
     */
    private val thumbnailListener = CallbackAdapter.create { bitmap: Bitmap? ->
        Logger.logDebug("CoverViewModel", "onThumbnailLoadResult: $bitmap")
        if (bitmap != null) {
            bitmapCallback?.invoke(bitmap)
            loadHighResCover(landscapeItem)
        } else {
            setLoading(false)
            coverResult.set(null)
        }
    }
    private val picassoTarget = BitmapTarget()
    private var pendingPreload: (() -> Unit)? = null

    init {
        coverLoader.setThumbnailSize(Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))

        coverLoader.bitmap.addListener(thumbnailListener)

        // The loader's loading state is mirrored into isLoading; checkNotNull turns a null value
        // into an IllegalStateException.
        landscapeLoader.loading.addListener(CallbackAdapter.create { setLoading(checkNotNull(it)) })
        landscapeLoader.coverBitmap.addListener(CallbackAdapter.create {
            Logger.logDebug("CoverViewModel", "onLoadingFinished: ok=${it != null}")
            setLoading(false)
            coverResult.set(CoverBitmap(it))
        })
    }

    /**
     * Loads a low-res cover first, then tries to load the cover from the disk cache only.
     * If the cache has no cover, the high-res cover is loaded.
     */
    fun loadCover() {
        Logger.logDebug("CoverViewModel", "loadCover: $landscapeItem")
        // A second call while a load is in progress throws, instead of starting overlapping loads.
        if (isLoading.value) {
            throw IllegalStateException("Already loading")
        }

        ThreadAssert.assertMainThread()
        setLoading(true)

        // Drops any earlier low-res request still pending on the shared target before a new one is
        // queued.
        Picasso.get().cancelRequest(picassoTarget)
        resolveLandscapeInfo()

        val landscapeId = landscapeItem.landscapeId

        // Determine cache path
        val cachePath = checkNotNull(when {
            LandscapeInfo.isRemote(landscapeId) -> {
                val coverPath = PhotoLandscapeView.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
                val landscapeDir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
                val fileName = checkNotNull(Uri.parse(coverPath).lastPathSegment)
                Uri.fromFile(File(landscapeDir, fileName)).toString()
            }
            LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId) -> {
                // For local images, skip offline cache attempt, load directly
                coverLoader.load(landscapeItem)
                // The early return skips both the low-res Picasso request and the offline attempt;
                // only coverLoader's listener moves the load forward.
                return
            }
            LandscapeInfo.isNative(landscapeId) -> {
                LandscapeCoverImageLoader.getCoverUrl(landscapeItem)
            }
            else -> null
        })

        // For native landscapes, we need to load asset URL for lowRes variant first
        if (LandscapeInfo.isNative(landscapeId)) {
            val assetPath = "file:///android_asset/landscape/cover/${LandscapeCatalog.stripCompanyPrefix(landscapeId)}.jpg"
            picassoTarget.setCallback { bitmap ->
                Logger.logDebug("CoverViewModel", "onBitmapLoaded: lowResNativeCover")
                bitmapCallback?.invoke(bitmap)
            }
            Picasso.get().load(assetPath).into(picassoTarget)
        } else if (LandscapeInfo.isRemote(landscapeId)){
            // For remote landscapes, load the low-res thumbnail first
            picassoTarget.setCallback { bitmap ->
                Logger.logDebug("CoverViewModel", "onBitmapLoaded: lowResRemoteCover")
                bitmapCallback?.invoke(bitmap)
            }
            // The remote thumbnail is cropped to a square of thumbnailSize on each side, matching
            // the size given to coverLoader.
            Picasso.get().load(landscapeItem.thumbnailUrl)
                .centerCrop()
                .resize(thumbnailSize, thumbnailSize)
                .into(picassoTarget)
        }

        // Offline-only attempt to load from disk cache
        loadJob = CoroutineScope(AppSchedulers.main + Dispatchers.Main).launch {
            val cachedBitmap = loadOfflineBitmap(cachePath)

            if (cachedBitmap != null) {
                setLoading(false)
                // Once the full cover comes from cache, the low-res request is no longer needed,
                // and cancelling it keeps a late thumbnail from arriving after the full image.
                Picasso.get().cancelRequest(picassoTarget)
                coverResult.set(CoverBitmap(cachedBitmap, true))
            } else {
                loadHighResCover(landscapeItem)
            }
        }
    }

    /**
     * NetworkPolicy.OFFLINE limits Picasso to its caches, so a miss returns null instead of
     * downloading.
     */
    private suspend fun loadOfflineBitmap(url: String):Bitmap? = withContext(Dispatchers.Default) {
        PicassoBitmapAwaiter.await(
            Picasso.get()
                .load(url)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        )
    }

    override fun onCleared() {
        cancelManifestLoad()

        loadJob?.cancel()
        loadJob = null

        // Listeners are removed before the loaders are cleared and disposed, so no callback
        // reaches this instance during teardown.
        coverLoader.bitmap.removeAll()
        coverLoader.clear()
        bitmapCallback = null
        landscapeLoader.dispose()
        isLoading.dispose()
        // The current cover bitmap is recycled once the observable is cleared, unless it came
        // from the image loader's cache.
        val cv = coverResult.value
        if (cv != null) {
            coverResult.set(null)
            val bitmap = cv.bitmap
            if (bitmap != null && !cv.cached && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        coverResult.dispose()
        photoAuthor.dispose()
        hasNightView.dispose()
    }

    fun loadHighResCover(landscapeItem: LandscapeItem) {
        Logger.logDebug("CoverViewModel", "loadHighResCover:")
        // Avoids restarting a photo load that is already running, for example when the thumbnail
        // listener and the offline miss both call this.
        if (landscapeLoader.loading.value) {
            Logger.logDebug("CoverViewModel", "loadHighResCover: already loading")
        } else {
            landscapeLoader.loadPhoto(landscapeItem)
        }
    }

    /**
     * pendingPreload is set by applyLandscapeInfo only when a photo author is known, and opens
     * that view's photo URL; until then this does nothing.
     */
    fun runPendingPreload() {
        pendingPreload?.invoke()
    }

    fun updateLandscapeInfo(landscapeInfo: LandscapeInfo) {
        applyLandscapeInfo(landscapeInfo)
    }

    fun clearCover() {
        bitmapCallback = null
        Picasso.get().cancelRequest(picassoTarget)
        cancelManifestLoad()
    }

    private val appContext: Context
        get() = AndroidApp.instance.context

    /**
     * Native landscapes are read synchronously from the collection. For all others, any previous
     * manifest task is cancelled first, because startManifestLoad throws if one still exists.
     */
    private fun resolveLandscapeInfo() {
        if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            val info = LandscapeInfoCollection.get(landscapeItem.landscapeId)
            if (info != null) {
                applyLandscapeInfo(info)
            }
            return
        }

        cancelManifestLoad()
        startManifestLoad()
    }

    private fun startManifestLoad(): LandscapeManifestLoadTask {
        if (manifestLoadTask != null) throw IllegalStateException("Manifest load task already created")
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        // landscapeItem.landscapeInfo is filled only if it was empty. The task reference is
        // cleared whether the load succeeded or not, so a later startManifestLoad can run.
        task.onFinishSignal.add(CallbackAdapter.create { _ ->
            if (task.isSuccess) {
                LandscapeInfoCollection.get(landscapeItem.landscapeId)?.let {
                    val landscapeInfo = it
                    if (landscapeItem.landscapeInfo == null) {
                        landscapeItem.landscapeInfo = landscapeInfo
                    }
                    applyLandscapeInfo(landscapeInfo)
                }
            }
            manifestLoadTask = null
        })
        manifestLoadTask = task
        task.start()
        return task
    }

    private fun applyLandscapeInfo(landscapeInfo: LandscapeInfo) {
        val author = landscapeInfo.manifest.defaultView.photoAuthor
        photoAuthor.set(author)
        // With an empty author the previous pendingPreload is kept unchanged.
        if (!author.isNullOrEmpty()) {
            val url = landscapeInfo.manifest.defaultView.photoUrl
            pendingPreload = {
                LocationSettingsNavigator.open(url)
            }
        }
        hasNightView.set(landscapeInfo.manifest.hasView(LandscapeViewInfo.ID_NIGHT))
    }

    private fun setLoading(value: Boolean) {
        // Setting only on a change avoids notifying observers twice with the same value.
        if (value != isLoading.value) {
            isLoading.set(value)
            Logger.logDebug("CoverViewModel", "setIsLoading: $value")
        }
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to targets; each low-res request
     * reuses it with a new callback.
     */
    class BitmapTarget : Target {
        private var callback: ((bitmap: Bitmap) -> Unit)? = null

        fun setCallback(callback: (bitmap: Bitmap) -> Unit) {
            this.callback = callback
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // Failed loads and null bitmaps are ignored, so bitmapCallback only ever receives a
            // real bitmap.
            val callback = this.callback ?: return
            if (bitmap != null) {
                callback(bitmap)
            }
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

    }

    private fun cancelManifestLoad(){
        manifestLoadTask?.let {
            // Listeners are removed before cancelling, so the finish handler cannot update the
            // item or the observables afterwards.
            it.onFinishSignal.removeAll()
            it.cancel()
            manifestLoadTask = null
        }
    }
}
