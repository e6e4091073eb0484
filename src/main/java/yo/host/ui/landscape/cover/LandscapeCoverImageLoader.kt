/*
 * Chooses a cover bitmap source from the kind of landscape id. Remote ids are downloaded as a file
 * and then loaded through Picasso. Native ids are fetched from a server cover URL through Picasso,
 * scaled to the screen's longer side. Any other id is treated as a local zip archive whose
 * photo.jpg entry is decoded, downsampled for the screen and rotated. Results go out through
 * coverBitmap and busy state through loading, both on the main-dispatcher scope. Only one remote
 * download may be in flight at a time, and dispose tears down listeners, the download and the
 * scope.
 */
package yo.host.ui.landscape.cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.squareup.picasso.Picasso
import app.landscape.catalog.LandscapeCatalog
import app.obrorio.thumbnail.LandscapeThumbnailHelper
import yolib.util.io.StreamUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import lib.android.AndroidApp
import rs.lib.mp.Logger
import lib.android.coroutines.CoroutineHelper
import lib.android.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import app.download.FileDownloadClientTask
import lib.android.util.DisplayUtil
import rs.lib.android.bitmap.BitmapUtils
import rs.lib.mp.CrashReporter
import rs.lib.mp.event.CallbackAdapter
import yo.host.nav.PicassoBitmapAwaiter
import yo.host.ui.landscape.view.LandscapeItem
import yo.host.prefs.ServerUrlPrefs
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import yo.valdero.core.io.ContentStreamOpener
import yo.valdero.core.stream.ImageStreamProvider
import yo.valdero.core.stream.ZipEntryPhotoStream
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Loads landscape cover image bitmap: for local/remote photo (via FileDownloadClientTask)
 * or for native landscapes (via Picasso).
 */
class LandscapeCoverImageLoader {
    private val context: Context = AndroidApp.instance.context
    /**
     * Coroutines resume on the main thread, so loading and coverBitmap are always updated there;
     * blocking decode and network work switches to Dispatchers.IO explicitly.
     */
    private val scope = CoroutineScope(CoroutineHelper.defaultContext + Dispatchers.Main)

    /**
     * Set true when loadPhoto starts. For remote photos it turns false as soon as the download
     * finishes, before the downloaded file is decoded; for the other paths it turns false just
     * before the bitmap is dispatched.
     */
    val loading = ObservableValue(false)
    /**
     * Receives null when a remote download fails or when decoding yields no bitmap.
     */
    val coverBitmap = EventDispatcher<Bitmap?>()

    /**
     * Non-null only while a remote download is running; the finish callback resets it.
     */
    private var downloadTask: FileDownloadClientTask? = null


    /**
     * Listeners are removed before cancelling, and the finish signal is cleared before cancel(),
     * so any finish that cancellation triggers does not run the callback or dispatch a bitmap.
     */
    fun dispose() {
        coverBitmap.removeAll()

        downloadTask?.let {
            it.onFinishSignal.clear()
            it.cancel()

            downloadTask = null
        }

        scope.cancel()
        loading.dispose()
    }

    fun loadPhoto(item: LandscapeItem) {
        Logger.info(TAG, "loadPhoto: ${item.id}")
        loading.setValue(true)

        // The id kind is tested in order: remote first, then native, otherwise local.
        if (LandscapeInfo.isRemote(item.id)) {
            loadRemotePhoto(item)
            return
        }

        if (LandscapeInfo.isNative(item.id)) {
            scope.launch {
                val url = getCoverUrl(item)
                val displayMetrics = context.resources.displayMetrics
                val bitmap = withContext(Dispatchers.IO) {
                    var creator = Picasso.get().load(Uri.parse(url))
                    val height = displayMetrics.heightPixels
                    val width = displayMetrics.widthPixels
                    // A zero dimension lets Picasso keep the aspect ratio. For example, on a
                    // 1080x2340 portrait screen this becomes resize(0, 2340), fixing only the
                    // height.
                    creator = if (height > width) creator.resize(0, height) else creator.resize(width, 0)
                    PicassoBitmapAwaiter.await(creator)
                }
                loading.setValue(false)
                coverBitmap.dispatch(bitmap)
            }
            return
        }

        // local photo
        item.landscapeInfo ?: run {
            // With no landscapeInfo, only loading is reset and no coverBitmap event is sent.
            loading.setValue(false)
            return
        }

        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                loadLandscapeBitmap(item)
            }
            loading.setValue(false)
            coverBitmap.dispatch(bitmap)
        }
    }

    private fun loadRemotePhoto(item: LandscapeItem) {
        // Throws IllegalStateException if an earlier remote download has not finished yet.
        check(downloadTask == null)
        val task = PhotoLandscapeView.createFileDownloadTask(item.id, "photo.jpg")
        task.onFinishSignal.add(CallbackAdapter.create {
            loading.setValue(false)
            downloadTask = null

            if (task.isSuccess) {
                // On success, the downloaded file's URI is decoded through Picasso; loading has
                // already been set to false.
                loadPhotoIntoCard(task.fileUri.toString())
                return@create
            }

            coverBitmap.dispatch(null)
        })
        task.start()
        downloadTask = task
    }

    private fun loadLandscapeBitmap(item: LandscapeItem): Bitmap? {
        var bitmap = loadBitmapFromUri(item.id)
        if (bitmap == null) return bitmap

        // The manifest rotation is applied on top of the EXIF rotation already handled during
        // decoding. A value of 90 yields a bitmap with width and height swapped.
        val rotation = item.landscapeInfo?.manifest?.defaultView?.rotation ?: 0
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val old = bitmap
            // The rotated copy replaces the source, and the source is recycled to free its pixel
            // memory.
            bitmap = Bitmap.createBitmap(old, 0, 0, old.width, old.height, matrix, false)
            old.recycle()
        }

        return bitmap
    }

    private fun loadPhotoIntoCard(url: String) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                PicassoBitmapAwaiter.await(Picasso.get().load(url))
            }
            coverBitmap.dispatch(bitmap)
        }
    }

    private fun loadBitmapFromUri(path: String): Bitmap? {

        // For content URIs, ZipEntryPhotoStream supplies the photo.jpg entry and the whole entry
        // is decoded from memory.
        if (path.startsWith("content://")) {
            var uri = Uri.parse(path)
            val input = ContentStreamOpener.open(context, uri)
            if (input == null) {
                CrashReporter.setStringKey("landscape_uri", path)
                CrashReporter.logException(IllegalStateException("Can't open file for uri"))
                return null
            }

            // This wrapper is used only so that closing it also closes the opened input; decoding
            // reads through the separate ZipEntryPhotoStream.
            val zipInput = ZipInputStream(input)
            val stream = ZipEntryPhotoStream(context, uri, "photo.jpg")
            val result = decodeStreamProvider(stream)

            // This is an attempt to free resources.
            zipInput.close()
            return result
        }

        val filePath = path.replace("file://", "")
        val file = File(filePath)
        if (!file.exists()) {
            CrashReporter.setStringKey("landscape_path", filePath)
            CrashReporter.logException(IllegalStateException("File does NOT exist"))
            return null
        }

        val zipFile = ZipFile(filePath)
        val zipEntry = zipFile.getEntry("photo.jpg")
        // An archive with no photo.jpg entry yields a null bitmap.
        zipEntry ?: return null

        val result = decodeZipEntry(zipFile, zipEntry)

        // This is an attempt to free resources.
        zipFile.close()
        return result
    }

    @Throws(IOException::class)
    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var stream = zipFile.getInputStream(zipEntry)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        if (!stream.markSupported()) {
            stream = BufferedInputStream(stream)
        }

        // Read just part of the stream to get bitmap bounds.
        stream.mark(1048576)
        BitmapFactory.decodeStream(stream, null, options)

        // Sample the photo down to fit the screen.
        val size = DisplayUtil.getScreenSize(AndroidApp.instance.context)
        val winWidth = size[0]
        val winHeight = size[1]
        val photoWidth = options.outWidth
        val photoHeight = options.outHeight
        val decodeOptions = BitmapFactory.Options()
        // The ratio is the photo's longer side over the screen's shorter side. For example, a
        // 4000x3000 photo on a 1080x2340 screen gives floor(4000/1080) = 3, which is passed to
        // calcSampleSize.
        decodeOptions.inSampleSize = LandscapeThumbnailHelper.calcSampleSize(
            floor(max(photoWidth, photoHeight).toDouble() / min(winWidth, winHeight)).roundToInt())

        stream = resetOrReopenStream(stream, zipFile, zipEntry)

        val bitmap = try {
            // The next line throws OutOfMemoryError instead of
            // returning null if the bitmap can't be allocated.
            BitmapFactory.decodeStream(stream, null, decodeOptions)
        } catch (e: OutOfMemoryError) {
            // Allocation failure is turned into an IOException, so callers face a single checked
            // failure type.
            throw IOException("Unable decode image")
        }

        bitmap ?: return null

        // Apply the EXIF rotation.
        stream = resetOrReopenStream(stream, zipFile, zipEntry)
        // The stream is back at the entry's start, so EXIF is read from the file header.
        val degree = ExifUtils.getRotation(stream)
        IoUtils.closeSilently(stream)
        return BitmapUtils.rotate(bitmap, degree)
    }

    @Throws(IOException::class)
    private fun resetOrReopenStream(stream: InputStream, zipFile: ZipFile, zipEntry: ZipEntry): InputStream {
        // Returns either the same stream rewound to its mark, or a fresh stream from the zip entry
        // if reset threw.
        var stream1 = stream
        try {
            stream1.reset()
        } catch (e: IOException) {
            // The stream can't be reset, re-open it instead.
            IoUtils.closeSilently(stream1)
            stream1 = zipFile.getInputStream(zipEntry)
        }
        return stream1
    }

    @Throws(IOException::class)
    fun decodeStreamProvider(streamProvider: ImageStreamProvider): Bitmap? {
        // The full image is held as bytes, so the bounds pass, the sampled decode and the EXIF
        // read each start from the beginning without reopening anything.
        val bytes = StreamUtils.readBytes(streamProvider.openStream(), true)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        val size = DisplayUtil.getScreenSize(AndroidApp.instance.context)
        val winWidth = size[0]
        val winHeight = size[1]
        val photoWidth = options.outWidth
        val photoHeight = options.outHeight
        val decodeOptions = BitmapFactory.Options()
        // The sample size is computed the same way as in decodeZipEntry, from the longer photo
        // side over the shorter screen side.
        decodeOptions.inSampleSize = LandscapeThumbnailHelper.calcSampleSize(
            floor(max(photoWidth, photoHeight).toDouble() / min(winWidth, winHeight)).roundToInt())

        val bitmap = try {
            // The next line throws OutOfMemoryError instead of
            // returning null if the bitmap can't be allocated.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }

        bitmap ?: return null

        // Apply the EXIF rotation.
        val degree = ExifUtils.getRotation(ByteArrayInputStream(bytes))
        return BitmapUtils.rotate(bitmap, degree)
    }

    companion object {
        private const val TAG = "LandscapeCoverImageLoader"

        fun getCoverUrl(item: LandscapeItem): String {
            // Falls back to a fixed host when no server URL preference is set, and uses the id
            // with its company prefix stripped as the file name.
            return "${ServerUrlPrefs.getServerUrl() ?: "http://appdata.weatherpics.example"}/landscape/cover/${LandscapeCatalog.stripCompanyPrefix(item.id)}.jpg"
        }
    }
}
