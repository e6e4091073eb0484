/*
 * Builds a share intent for a landscape by first writing a cover JPEG into a "share" folder under
 * the external cache, then turning it into a content Uri through a FileProvider, and, except on
 * HUAWEI store builds, getting a short dynamic link. shareAsync runs the whole flow in one
 * coroutine on the main dispatcher, and file and bitmap work moves to the IO dispatcher. Results
 * reach the caller only through the three callback properties. release clears those callbacks and
 * cancels the running job, so the owner should call it when it goes away.
 */
package yo.host.ui.landscape.card

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.FileProvider

import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import yolib.util.io.StreamUtils
import app.landscape.catalog.LandscapeCatalog
import lib.app.coroutines.CoroutineDefaults
import rs.lib.mp.Flags
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.locale.ErrorStrings

import yo.activity.ShareHelper
import yo.host.nav.PicassoBitmapAwaiter
import yo.host.settings.DebugConfig
import yo.host.settings.PurchaseConfig
import yo.host.ui.landscape.cover.LandscapeCoverImageLoader
import yo.host.ui.landscape.view.LandscapeItem
import yo.host.worker.MainThreadExecutor
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LandscapeCoverShareController(private val context: Context) {
    /**
     * Dispatchers.Main is added last, so it replaces any dispatcher in CoroutineDefaults.context
     * and every callback here is invoked on the main thread.
     */
    private val scope = CoroutineScope(CoroutineDefaults.context + Dispatchers.Main)
    /**
     * Each shareAsync call overwrites this with its new job without cancelling an earlier one; the
     * flow sets it back to null only when it finishes normally.
     */
    private var job: Job? = null

    /**
     * Receives null when no cover file could be made, or an error text when the file exists but
     * the FileProvider rejects it.
     */
    var onUrlReady: ((String?) -> Unit)? = null
    /**
     * Only the cover-preparation step is wrapped by true/false; waiting for the dynamic link
     * happens after busy is already false.
     */
    var onBusyChanged: ((Boolean) -> Unit)? = null
    var onIntentReady: ((Intent) -> Unit)? = null

    /**
     * The callbacks are nulled first, so any part of the cancelled job that still runs finds no
     * listener to call.
     */
    fun release() {
        onUrlReady = null
        onBusyChanged = null
        onIntentReady = null
        job?.cancel()
        job = null
    }

    fun shareAsync(item: LandscapeItem) { with(scope) {
        job = launch {
            onBusyChanged?.invoke(true)

            var coverFile: File? = null
            var coverUri: Uri? = null

            coverFile = createCoverFile(item)

            // Busy ends here, before the dynamic link is requested.
            onBusyChanged?.invoke(false)

            if (coverFile != null) {
                try {
                    val appAuth = "yo.app"
                    // The authority is "yo.app.fileprovider". getUriForFile throws when the file
                    // is outside the provider's configured roots.
                    coverUri = FileProvider.getUriForFile(context, "$appAuth.fileprovider", coverFile)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    Logger.logDebug("LandscapeCoverShareController", "shareAsync: error getting uri from FileProvider")
                    Logger.logThrowable(t)
                    // A missing file is reported to the crash reporter with its path, and a file
                    // that exists but is rejected is reported through onUrlReady. In both cases
                    // coverUri stays null, so no intent is built later.
                    if (!coverFile.exists()) {
                        CrashReporter.setStringKey("cover_file", coverFile.absolutePath)
                        CrashReporter.logException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        onUrlReady?.invoke("Failed to find configured root")
                    }
                }
            }

            // This domain is the fallback URL and is replaced only by a successful short link.
            var url = DebugConfig.getFirebaseDomain()
            if (PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
                // The link is requested even when the cover step failed.
                val task = createDynamicLinkAsync(item).await()
                if (task.isSuccessful) {
                    val shortLink = task.result?.shortLink
                    if (Flags.isDebug) {
                        task.result?.previewLink
                    }
                    url = shortLink.toString()
                } else {
                    Logger.logDebug("LandscapeCoverShareController", "problem preparing a dynamic link")
                }
            }

            // There are three outcomes: with no cover, onUrlReady gets null; with a cover and a
            // Uri, the intent is built; with a cover but no Uri, nothing more is sent.
            if (coverFile == null) {
                onUrlReady?.invoke(null)
            } else if (coverUri != null) {
                Logger.logDebug("LandscapeCoverShareController", "shareAsync: sending url=$url, cover=$coverUri")
                // This throws IllegalStateException if the id is not in LandscapeInfoCollection,
                // which ends the coroutine before any intent is sent.
                val info = checkNotNull(LandscapeInfoCollection.get(item.id))
                shareLandscape(info, coverUri, url)
            }
            job = null
        }
    } }

    // Native landscapes try the high-res cover first and fall back to the bundled asset cover.
    private suspend fun createCoverFile(item: LandscapeItem): File? = if (!LandscapeInfo.isNative(item.id)) {
        // For photo landscapes, both trimming and the photo decode run on IO.
        withContext(Dispatchers.IO) {
            trimShareDir()
            getPhotoCover(item)
        }
    } else {
        // For native landscapes, trimming runs on the main dispatcher before the switch to IO.
        trimShareDir()
        withContext(Dispatchers.IO) {
            prepareHighResCover(item)
        } ?: withContext(Dispatchers.IO) {
            loadAssetCover(item)
        }
    }

    /**
     * This wraps the Play Services Task in a Deferred so shareAsync can await it; the channel
     * bridges the completion listener to the coroutine.
     */
    private suspend fun createDynamicLinkAsync(item: LandscapeItem): Deferred<Task<ShortDynamicLink>> = scope.async {
        val channel = Channel<Unit>(Channel.RENDEZVOUS)
        val task = ShareHelper.createLinkTask(item.id)
        // trySend on a rendezvous channel succeeds only while a receiver is suspended in receive()
        // below.
        task.addOnCompleteListener(MainThreadExecutor.getInstance()) { channel.trySend(Unit) }
        channel.receive()
        Logger.logDebug("LandscapeCoverShareController", "dynamic link task finished ${task.isSuccessful}")
        task
    }

    /**
     * All cover files are written here, and trimShareDir empties this folder.
     */
    private fun getShareDir() = File(context.externalCacheDir, "share")

    /**
     * The file named <id>_cover.jpg is reused if present. Otherwise, the image is taken from
     * Picasso with the OFFLINE policy, which reads only its disk cache, so null means no cached
     * copy could be written.
     */
    private fun prepareHighResCover(item: LandscapeItem): File? {
        val id = LandscapeCatalog.stripCompanyPrefix(item.id)
        val file = File(getShareDir(), "${id}_cover.jpg")
        if (!file.exists()) {
            val uri = LandscapeCoverImageLoader.getCoverUrl(item)
            Logger.logDebug("LandscapeCoverShareController", "prepareHighResCoverFile: uri=$uri")
            if (!cacheRemoteCover(uri, file)) return null
        }
        return file
    }

    private fun loadAssetCover(item: LandscapeItem): File? {
        val id = LandscapeCatalog.stripCompanyPrefix(item.id)
        val assetName = "landscape/cover/$id.jpg"
        val inputStream = context.assets.open(assetName)
        // The _lr suffix keeps the asset copy apart from the high-res file name, so both can exist
        // together.
        val file = File(getShareDir(), "${id}_cover_lr.jpg")
        if (!file.exists() && !StreamUtils.saveStream(inputStream, getShareDir(), file.name)) {
            Logger.logDebug("LandscapeCoverShareController", "problem saving file ${file.name}")
            return null
        }
        return file
    }

    private fun cacheRemoteCover(uri: String, file: File): Boolean {
        val creator = Picasso.get().load(uri).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        val bitmap = PicassoBitmapAwaiter.await(creator) ?: return false
        val result = saveBitmapAsJpeg(bitmap, file)
        if (!result) Logger.logDebug("LandscapeCoverShareController", "problem saving file ${file.name}")
        return result
    }

    /**
     * The bitmap is compressed at JPEG quality 60 into memory and then written by StreamUtils. The
     * caller's bitmap is recycled here and must not be used afterwards.
     */
    private fun saveBitmapAsJpeg(bitmap: Bitmap, targetFile: File): Boolean {
        getShareDir().mkdirs()
        val os = ByteArrayOutputStream()
        val result = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os)
        // Recycling happens before the result check, so the bitmap is freed on failure too.
        bitmap.recycle()
        os.flush()
        if (!result) return false
        val inputStream = ByteArrayInputStream(os.toByteArray())
        val saved = StreamUtils.saveStream(inputStream, targetFile.parentFile, targetFile.name)
        inputStream.close()
        os.close()
        return saved
    }

    // Empties the share dir once it holds three or more files.
    private fun trimShareDir() {
        val dir = getShareDir()
        if (dir.exists()) {
            val fileList = dir.listFiles()
            // For example, if three files are present, all three are deleted and the new cover
            // makes one. With two files, nothing is deleted. listFiles returns null if the path is
            // not a readable directory.
            if (fileList != null && fileList.size >= 3) {
                for (file in fileList) {
                    file.delete()
                }
            }
        }
    }

    // Photos higher than 760px are scaled down to that height before sharing.
    private fun getPhotoCover(item: LandscapeItem): File? {
        val landscapeId = PhotoLandscape.parseShortId(item.id)
        val file = File(getShareDir(), "${landscapeId}_cover.jpg")
        // A scaled cover made earlier for this id is reused without decoding again.
        if (file.exists()) return file
        val dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(item.id)
        val file2 = File(dir, "photo.jpg")
        if (!file2.exists()) return null
        val options = BitmapFactory.Options()
        // Only the bounds are decoded, so no pixels are loaded; outWidth and outHeight stay -1 if
        // the file can't be decoded.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file2.absolutePath, options)
        val width1 = options.outWidth
        if (width1 < 0) {
            return null
        }
        val height1 = options.outHeight
        if (height1 < 0) {
            return null
        }
        // Small photos are shared straight from the landscape directory without being copied into
        // the share folder.
        if (height1 <= 760) return file2
        // The width keeps the aspect ratio: a 1140x1520 photo gives 760/1520*1140 = 570, so the
        // result is 570x760.
        val width2 = (760f / height1 * width1).roundToInt()
        val creator = Picasso.get().load("file://" + file2.absolutePath).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).resize(width2, 760)
        val bitmap = PicassoBitmapAwaiter.await(creator) ?: return null
        if (!saveBitmapAsJpeg(bitmap, file)) return null
        return file
    }

    private fun shareLandscape(info: LandscapeInfo, coverUri: Uri?, url: String, ) {
        var title = ErrorStrings.get("YoWindow Weather") + " | " + ErrorStrings.get("Landscape")
        val name = checkNotNull(info.manifest.name)
        title += " | " + ErrorStrings.get(name)
        var message = ErrorStrings.get("Landscape") + " \"" + ErrorStrings.get(name) + "\" " + url + "\n#" + ErrorStrings.get("YoWindow Weather") + "\n"
        // trimIndent uses the smallest indent among the non-blank lines. The "#" line has none, so
        // the other lines keep their leading spaces and only the blank first and last lines are
        // dropped.
        var html = """
            <a href="$url">${ErrorStrings.get("Landscape")} "${ErrorStrings.get(name)}"</a>
#${ErrorStrings.get("YoWindow Weather")}
            <br/>
            """.trimIndent()
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, message)
            putExtra(Intent.EXTRA_HTML_TEXT, html)
            if (coverUri != null) {
                // An image type is used when a stream is attached; without one, the share falls
                // back to text/html.
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, coverUri)
            } else {
                type = "text/html"
            }
            // The flag is added to the inner send intent, not to the chooser made below.
            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The chooser is handed back through onIntentReady rather than started here, so the caller
        // decides how to launch it.
        val chooser = Intent.createChooser(intent, ErrorStrings.get("Share"))
        onIntentReady?.invoke(chooser)
    }
}
