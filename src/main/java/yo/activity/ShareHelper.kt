/*
 * Runs the share flow of the main screen. A dialog offers a screenshot, a square screenshot or the
 * landscape file, and the choice leads either to a chooser intent built at once or to a background
 * load. For screenshots, ShareLoadTask runs child tasks that build a weather description on the
 * app's thread controller, render and save a JPEG frame and, for remote or native landscapes,
 * request a short Firebase dynamic link; finishListener then joins their results into one share
 * intent. The sharing and cancelled flags, the current task and the progress dialog are shared
 * state: showProgress sets them, while reportError, cancelPending and dispose clear them. Entry
 * points are called on the main thread, while rendering and text building run on the thread
 * reached through threadController.
 */
package yo.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import app.landscape.catalog.LandscapeCatalog
import app.landscape.region.LandscapeUrls
import app.weather.Weather
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import lib.android.AndroidApp
import lib.android.DeviceFlags
import rs.lib.mp.Logger
import lib.android.util.PathUtils
import rs.lib.android.bitmap.BitmapUtils as BitmapUtil
import rs.lib.mp.Flags
import rs.lib.mp.RsError
import rs.lib.mp.RsRunnable
import rs.lib.mp.thread.ThreadUtil as ThreadCheck
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.i18n.DateNames
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadUtil as ThreadManager
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.units.UnitManager
import yo.app.PageSwitcher
import yo.host.Host
import yo.host.settings.DebugConfig
import yo.host.settings.PurchaseConfig
import yo.host.ui.landscape.cover.LandscapeShareIntents
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.model.location.moment.MomentModel

class ShareHelper(private val fragment: MainFragment) {
    private var restartRequested: Boolean = false
    /**
     * Called when a ShareLoadTask ends. A cancelled task does nothing, and an error shows a toast.
     * On success, the subject is built from the location name and the body from the description
     * plus a download link before the share intent starts. reportError also runs on success,
     * because it is what dismisses the dialog and clears sharing.
     */
    private val finishListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as ShareLoadTask
            if (task.isCancelled) return
            val error = task.error
            reportError(error)
            if (error != null) return
            val description = checkNotNull(task.descriptionTask.text)
            val info = checkNotNull(fragment.app.model.location.info)
            val title = ErrorStrings.get("YoWindow Weather") + ": " + info.getName()
            // The short link is used only when a link task exists and succeeded; a missing or
            // failed link task falls back to DebugConfig.downloadUrl, so the body ends with a link
            // in every case.
            val link = task.dynamicLinkTask?.let { if (it.isSuccess) it.shortLink ?: throw IllegalStateException("Required value was null.") else DebugConfig.downloadUrl } ?: DebugConfig.downloadUrl
            val body = description + "\n" + ErrorStrings.get("Download YoWindow Weather") + " " + link
            val imageUri = checkNotNull(task.screenshotTask.imageUri)
            startShareIntent(imageUri, title, body)
        }
    }
    /**
     * Cancelling the wait dialog, which setCancelable(true) allows, cancels the running task and
     * raises cancelled, which captureBitmap checks between its render and read steps.
     */
    private val cancelListener = DialogInterface.OnCancelListener { cancelPending(it) }
    private var progressDialog: AlertDialog? = null
    private val mainActivity: MainActivity get() = fragment.mainActivity
    private var task: Task2? = null
    /**
     * True from showProgress until reportError or cancelPending; share() drops new requests while
     * it is set.
     */
    private var sharing = false
    /**
     * Read on the render thread by captureBitmap to stop early after the user cancels;
     * showProgress resets it for each attempt.
     */
    private var cancelled = false
    /**
     * 1 for a full frame, 2 for a square one; captureBitmap passes it to the screen model and, in
     * mode 2, reads a height equal to the width.
     */
    private var screenshotMode = 1

    /**
     * Ends a share attempt whether it failed or not: the dialog is closed and sharing cleared, and
     * a generic error toast appears only when e is non-null.
     */
    private fun reportError(e: RsError?) {
        progressDialog?.dismiss()
        progressDialog = null
        sharing = false
        if (e != null) Toast.makeText(fragment.activity, ErrorStrings.get("Error"), Toast.LENGTH_SHORT).show()
    }

    private fun cancelPending(di : DialogInterface?) {
        task?.cancel()
        cancelled = true
        sharing = false
    }

    /**
     * Starts a share attempt: sets sharing, clears cancelled and shows a cancellable wait dialog
     * that reportError or dispose later dismiss.
     */
    private fun showProgress() {
        sharing = true
        cancelled = false
        val builder = AlertDialog.Builder(mainActivity).apply {
            setMessage(ErrorStrings.get("Please wait...")).setCancelable(true).setTitle("YoWindow")
            setOnCancelListener(cancelListener)
        }
        val alert = builder.create()
        alert.show()
        progressDialog = alert
    }

    /**
     * Builds parallel lists of option tags and labels so that the index the dialog returns maps
     * back to a tag. Example: on a portrait device that allows squares, showing a picture
     * landscape, the order is square, screenshot, file, so which = 2 selects file.
     */
    private fun showShareDialog() {
        val type = ArrayList<String>().apply {
            add("screenshot")
        }
        val label = ArrayList<String>().apply {
            add(ErrorStrings.get("Screenshot"))
        }
        val orientation = fragment.resources.configuration.orientation
        if (DeviceFlags.isSquareAllowed && orientation == Configuration.ORIENTATION_PORTRAIT) {
            type.add(0, "square")
            label.add(0, ErrorStrings.get("Square"))
        }

        val landscapeInfo = checkNotNull(fragment.app.view.screen.getLandscape().info)
        if (PathUtils.isEqual(landscapeInfo.getManifest().type, "picture")) {
            type.add("file")
            label.add(ErrorStrings.get("Landscape file"))
        }

        val id = checkNotNull(landscapeInfo.id)
        // Local or content-URL ids are shared as the landscape file itself; any other id is shared
        // as text with a web link to the file.
        val local = LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)

        val dialog = AlertDialog.Builder(fragment.activity).apply {
            setTitle(ErrorStrings.get("Share"))
            val items = label.toTypedArray()
            setItems(items) { _, which ->
                val tag = type[which]
                if ("file" == tag) {
                    if (local) {
                        shareAsFile()
                    } else {
                        shareAsText(landscapeInfo)
                    }
                }
                else if ("square" == tag) {
                    // Mode 2 is set only if the square condition still holds when the item is
                    // clicked; otherwise a full screenshot is taken.
                    this@ShareHelper.screenshotMode = 1
                    if (DeviceFlags.isSquareAllowed && orientation == Configuration.ORIENTATION_PORTRAIT) {
                        screenshotMode = 2
                    }
                    startLoad()
                } else if ("screenshot" == tag) {
                    screenshotMode = 1
                    startLoad()
                }
            }
        }
        dialog.show()
    }

    /**
     * Wraps an ACTION_SEND carrying the JPEG stream, subject and text in a system chooser and
     * tells the fragment that sharing started. It also registers a listener that calls
     * onShareComplete when the first result value is true. Each call adds one more listener to
     * pageSwitcher.events.
     */
    private fun startShareIntent(imageRemoteUri: Uri?, title: String?, text: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/jpeg"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageRemoteUri)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        
        val intents =  ArrayList<Intent>()
        val chooserIntent = Intent.createChooser(shareIntent, ErrorStrings.get("Share"))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
        fragment.onShareStart()
        val pageSwitcher = fragment.pageSwitcher
        pageSwitcher.events.add(object : LibEventListener<PageSwitcher.ResultEvent> {
            override fun onEvent(e: PageSwitcher.ResultEvent?) {
                if (e != null && e.values[0] as Boolean) {
                    fragment.onShareComplete()
                }
            }
        })
        pageSwitcher.launch(fragment, chooserIntent)
    }

    /**
     * Drops a share in progress: its load is cancelled and the progress dialog closed.
     */
    fun dispose() {
        task?.cancel()
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun requestRestart() {
        restartRequested = true
    }

    /**
     * Runs on the thread reached through threadController, where ScreenshotTask queues it, because
     * it drives the renderer directly with onDrawFrame. Returns null when the user cancelled
     * during rendering or pixel reading.
     */
    private fun captureBitmap(): Bitmap? {
        val host = fragment.app
        val glViewModel = host.view
        val model = glViewModel.screen
        val glView = glViewModel.getRenderer()
        //render one frame in the selected screenshot mode, then switch the mode off
        model.setScreenshotMode(screenshotMode)
        model.apply()
        glView.onDrawFrame(null)
        model.setScreenshotMode(0)
        if (cancelled) return null
        //read the rendered frame; square mode cuts the height down to the width
        val stage = glViewModel.stage
        val width = stage.width
        val height = stage.height
        // Example: a 1080 x 1920 stage in mode 2 reads a 1080 x 1080 region from origin 0,0, which
        // is the top part of the frame.
        val bitmap = BitmapUtil.readPixels(0, 0, width, if(screenshotMode == 2) width else height)
        if (cancelled) return null
        // The image is saved as JPEG, which has no alpha channel, so the bitmap is marked opaque.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    fun share() {
        // Must be called on the main thread. A request made while a share is running is logged and
        // dropped, so at most one wait dialog and load task come from here at a time.
        AndroidApp.getInstance().mainThreadController.assertThread()
        if (sharing) {
            Logger.log("Share requested while sharing, skipped")
            return
        }
        showShareDialog()
    }

    /**
     * Resolves the landscape through the data store from the location's resolved id, not from the
     * landscape on screen; checkNotNull throws if the collection has no entry for that path. The
     * task is stored so that cancelPending and dispose can cancel it.
     */
    fun startLoad() {
        showProgress()
        val model = fragment.app.model.location
        val id = model.resolvedId
        val dataStore = Host.getInstance().dataStore
        val manifest = dataStore.getLandscapePath(dataStore.getLandscapeId(id))
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(manifest))
        val task = ShareLoadTask(landscapeInfo)
        task.onFinishCallback = finishListener
        task.start()
        this.task = task
    }

    /**
     * Shares only a screenshot, with the caller's subject and message in place of the description
     * and link, so no description or link task runs. The frame uses the current screenshotMode, as
     * last set by the dialog, starting at 1.
     */
    fun shareWithSubject(subject: String, message: String) {
        val task = ScreenshotTask()
        task.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val task = event.task as ScreenshotTask
                    if (task.isCancelled) {
                        return
                    }
                    reportError(task.error)
                    if (task.error != null) {
                        return
                    }
                    val imageUri = checkNotNull(task.imageUri)
                    startShareIntent(imageUri, subject, message)
                }
            }

        showProgress()
        this.task = task
        task.start()
    }

    /**
     * Accepts only picture landscapes whose ids do not start with http; any other landscape throws
     * IllegalStateException. The dialog calls it only for local or content-URL ids. The intent
     * comes from LandscapeShareIntents through createIntent, and no wait dialog is shown.
     */
    private fun shareAsFile() {
        ThreadCheck.assertMainThread()
        val screen = fragment.app.view.screen
        val model = screen.getLandscape()
        val info = checkNotNull(model.info)
        if (info.getManifest().type != "picture") {
            throw IllegalStateException("Not a picture")
        }
        val id = checkNotNull(info.id)
        if (id.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        val intent = createIntent(mainActivity, info)
        val pageSwitcher = fragment.pageSwitcher
        pageSwitcher.events.add(object : LibEventListener<PageSwitcher.ResultEvent> {
            override fun onEvent(e: PageSwitcher.ResultEvent?) {
                if (e != null && e.values[0] as Boolean) {
                    fragment.onShareComplete()
                }
            }
        })
        pageSwitcher.launch(fragment, intent)
    }

    /**
     * Used for picture landscapes that are not local. The subject joins the app name, the word
     * Landscape and, when present, the manifest name with " | ". The plain and HTML bodies both
     * carry a download link and the web URL of the landscape file.
     */
    private fun shareAsText(info: LandscapeInfo) {
        ThreadCheck.assertMainThread()
        val builder = StringBuilder()
        builder.append(ErrorStrings.get("YoWindow Weather"))
        builder.append(" | ")
        builder.append(ErrorStrings.get("Landscape"))
        val name = info.getManifest().name
        if (name != null) {
            builder.append(" | ")
            builder.append(name)
        }
        val text = builder.toString()
        val id = checkNotNull(info.id)
        val s = ErrorStrings.get("Landscape file")
        // The landscape's web page URL, built from its short id, with /landscape.yla appended.
        val fileUrl = LandscapeUrls.getLandscapeWebUrl(LandscapeUrls.extractShortId(id)) + "/landscape.yla"
        val body = ErrorStrings.get("YoWindow Weather app required to open the landscape.") + "\n" + ErrorStrings.get("Download YoWindow Weather") + " https://DYNAMIC_LINK_PREFIX.app.goo.gl/DOWNLOAD_LINK\n" + s + " " + fileUrl + "\n        \n"
        val bodyHtml = """
            ${ErrorStrings.get("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://DYNAMIC_LINK_PREFIX.app.goo.gl/DOWNLOAD_LINK">${ErrorStrings.get("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$fileUrl">$s</a>
            """.trimIndent()
        val title = ErrorStrings.get("Share")
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, text)
            putExtra(Intent.EXTRA_TEXT, body)
            putExtra(Intent.EXTRA_HTML_TEXT, bodyHtml)
            type = "text/plain"
            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pageSwitcher = fragment.pageSwitcher
        pageSwitcher.events.add(object : LibEventListener<PageSwitcher.ResultEvent> {
            override fun onEvent(e: PageSwitcher.ResultEvent?) {
                if (e != null && e.values[0] as Boolean) {
                    fragment.onShareComplete()
                }
            }
        })
        val chooser = Intent.createChooser(intent, title)
        pageSwitcher.launch(fragment, chooser)
    }

    /**
     * Parent task whose children are the description task, the screenshot task and, when a link
     * can be made, a dynamic link task. finishListener reads each child's result once the parent
     * ends.
     */
    private inner class ShareLoadTask(private val info: LandscapeInfo) : ParentTask() {
        val descriptionTask = DescriptionTask()
        val screenshotTask = ScreenshotTask()
        var dynamicLinkTask: DynamicLinkTask? = null
            private set

        override fun doInit() {
            add(descriptionTask)
            add(screenshotTask)
            // The link task is added only for stores other than the vendor checked here, and only
            // for remote or native ids. Otherwise dynamicLinkTask stays null and finishListener
            // uses DebugConfig.downloadUrl.
            if (PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
                val id = checkNotNull(info.id)
                if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                    val dynamicLinkTask = DynamicLinkTask(info)
                    this.dynamicLinkTask = dynamicLinkTask
                    add(dynamicLinkTask, true)
                }
            }
        }

        /**
         * Builds the share text on the thread controller's thread and finishes on the main thread;
         * text is always set before done() is posted.
         */
        inner class DescriptionTask : Task2() {
            var text: String? = null
            /**
             * Starts from the location's formatted name, or an empty string, and frames it by
             * moment: a live moment keeps the name, today and tomorrow get forecast wording, and
             * other days get a month-and-day label. A day inside the forecast becomes "Weather
             * forecast for <weekday> (<month> <day>) in <name>", and a day outside it becomes
             * "<name>, <month> <day>".
             */
            private fun textFor(model: MomentModel): String {
                val moment = model.moment
                val location = model.location
                val info = checkNotNull(location.info)
                var text = info.getFormattedName() ?: ""
                if (!moment.isLive()) {
                    if (moment.isToday()) {
                        text = ErrorStrings.format("Today in {0} (forecast)", text)
                    } else if (moment.isTomorrow()) {
                        text = ErrorStrings.format("Tomorrow in {0} (forecast)", text)
                    } else {
                        val dayMoment = moment.localTime
                        val timestamp = moment.gmt
                        val dayLabel = DateNames.monthNames()[TimeUtil.getMonth(dayMoment)] + " " + TimeUtil.getDayOfMonth(dayMoment)

                        val forecast = location.weather.forecast
                        if (forecast.findIntervalIndex(timestamp) != -1) {
                            // getDayOfWeek is treated as 1-based here, so subtracting 1 gives the
                            // index into weekdayNames.
                            val weekdayLabel = DateNames.weekdayNames()[TimeUtil.getDayOfWeek(dayMoment) - 1] + " (" + dayLabel + ")"
                            text = ErrorStrings.format("Weather forecast for {0} in {1}", weekdayLabel, text)
                        } else {
                            text = text + ", " + dayLabel
                        }
                    }
                }

                // When weather is available, the temperature and the sky description are appended
                // after a blank line, each only if it is provided.
                val weather = model.weather
                if (weather.available) {
                    var detailsText: String? = ""
                    val temperatureDelta = weather.temperature
                    if (temperatureDelta.isProvided()) {
                        detailsText += UnitManager.format("temperature", temperatureDelta.value, true)
                    }
                    if (weather.sky.description.isProvided()) {
                        detailsText += ", " + weather.sky.description.getValue()
                    }
                    text = text + "\n\n                $detailsText\n                ".trimIndent()
                }
                return text
            }

            /**
             * Reads the moment model on the thread controller's thread and posts done() back to
             * the main thread. Both steps return early once the task is cancelled, so a cancelled
             * task never reaches done().
             */
            override fun doStart() {
                val momentModel = fragment.app.model.momentModel
                fragment.app.threadController.queueEvent(object : RsRunnable {
                    override fun run() {
                        if (isCancelled) return
                        text = textFor(momentModel)
                        AndroidApp.getInstance().mainThreadController.post {
                            if (isCancelled) return@post
                            done()
                        }
                    }
                })
            }

        }
    }

    /**
     * Renders a frame on the renderer thread through captureBitmap, then saves it and builds a
     * shareable URI on the main thread.
     */
    private inner class ScreenshotTask : Task2() {
        var imageUri: Uri? = null
            private set

        override fun doStart() {
            val glThread = fragment.app.threadController
            glThread.queueEvent(object : RsRunnable {
                override fun run() {
                    if (isCancelled) return
                    val bitmap = captureBitmap()
                    ThreadManager.mainThread.post {
                        if (isCancelled) return@post
                        handleBitmap(checkNotNull(bitmap))
                    }
                }
            })
        }

        /**
         * Writes the bitmap to a fixed file name in the external cache, or in the internal cache
         * when that is absent, deleting any earlier screenshot first, so each share replaces the
         * last file. A write failure is only logged, and the bitmap is recycled either way.
         */
        private fun handleBitmap(bitmap: Bitmap) {
            val activity = fragment.activity ?: throw IllegalStateException("Required value was null.")
            var dir = activity.externalCacheDir

            if (dir == null) {
                dir = activity.cacheDir
            }
            if (dir == null) {
                throw IllegalStateException("Required value was null.")
            }

            val file = File(dir, "/yowindow_screenshot.jpg")
            if (file.exists()) {
                file.delete()
            }
            try {
                writeJpeg(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (e: Exception) {
                Logger.error("file save error...\n$e")
            }
            bitmap.recycle()

            val fileObj = File(file.absolutePath)
            // Below API 24 a file URI is passed. From 24 on, file URIs cannot be exposed to other
            // apps, so FileProvider with authority yo.app.fileprovider makes a content URI. An
            // IllegalArgumentException there, as for a file outside the provider's configured
            // paths, ends the task with an error.
            imageUri = if (Build.VERSION.SDK_INT < 24) {
                Uri.fromFile(fileObj)
            } else {
                try {
                    FileProvider.getUriForFile(activity, "yo.app.fileprovider", fileObj)
                } catch (e: IllegalArgumentException) {
                    Logger.report("Unable to share screenshot", java.lang.String.format("file=%s,exists=%b,isFile=%b", fileObj.absolutePath, fileObj.exists(), fileObj.isFile))
                    errorFinish(RsError("error", ErrorStrings.get("Error")))
                    return
                }
            }

            done()
        }

        /**
         * Compresses the bitmap at the given quality, 100 as called here, into a stream opened at
         * the given path; IOExceptions reach handleBitmap's catch.
         */
        @Throws(IOException::class)
        private fun writeJpeg(bitmap: Bitmap?, format: Bitmap.CompressFormat, i: Int, string: String) {
            val os = FileOutputStream(string)
            bitmap!!.compress(format, i, os)
            os.flush()
            os.close()
        }
    }

    /**
     * The Firebase request is built in the constructor, so it starts as soon as ShareLoadTask's
     * doInit creates this task; doStart only attaches the listener. The listener is bound to
     * mainActivity, so it runs on the main thread and is removed if that activity stops.
     */
    inner class DynamicLinkTask(private val info: LandscapeInfo) : Task2() {
        private val landscapeId: String
        private val linkTask: Task<ShortDynamicLink>
        var shortLink: String? = null

        init {
            val landscapeId = info.id
            if (landscapeId == null) {
                throw IllegalStateException("Required value was null.")
            }
            this.landscapeId = landscapeId
            linkTask = createLinkTask(landscapeId)
        }

        override fun doStart() {
            linkTask.addOnCompleteListener(mainActivity, object : OnCompleteListener<ShortDynamicLink?> {

                override fun onComplete(task: Task<ShortDynamicLink?>) {
                    if (isCancelled) return
                    // A failed request ends the task with a generic error; a successful one stores
                    // the short link as a string and finishes.
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", ErrorStrings.get("Error")))
                        return
                    }
                    val shortLink = task.result?.shortLink
                    if (Flags.isDebug) {
                        val previewLink = task.result?.previewLink
                    }
                    this@DynamicLinkTask.shortLink = shortLink.toString()
                    done()
                }
            })
        }
    }

    companion object {
        /**
         * Builds the stream bundle for the landscape and turns it into a share intent, both
         * through LandscapeShareIntents.
         */
        fun createIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            return LandscapeShareIntents.createShareIntent(LandscapeShareIntents.createStreamBundle(context, landscapeInfo))
        }

        /**
         * Builds a short Firebase dynamic link that targets the landscape URL, with Android
         * parameters requiring minimum version 844 and with iOS parameters. It returns the pending
         * Task from buildShortDynamicLink, which callers observe for the result.
         */
        fun createLinkTask(landscapeId: String): Task<ShortDynamicLink> {
            var uriString = landscapeId
            if (LandscapeInfo.isNative(landscapeId)) {
                // Native ids are turned into the landscape's web URL after stripping the company
                // prefix; other ids are used as the link itself.
                uriString = LandscapeUrls.getLandscapeWebUrl(LandscapeCatalog.stripCompanyPrefix(landscapeId))
            }

            val builder = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(uriString)).setDomainUriPrefix("https://DYNAMIC_LINK_PREFIX.app.goo.gl")
            builder.setAndroidParameters(DynamicLink.AndroidParameters.Builder().setMinimumVersion(844).build())
            builder.setIosParameters(DynamicLink.IosParameters.Builder("IOS_APP_BUNDLE_ID").build())
            
            // Suffix.SHORT asks for a short path suffix rather than a longer one that is harder to
            // guess.
            val dynamicLink = builder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
            return dynamicLink
        }
    }

}
