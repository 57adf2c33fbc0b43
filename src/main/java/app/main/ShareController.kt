/*
 * Runs the main screen's share flow. start offers a dialog with up to three options: a screenshot,
 * a square screenshot, and a landscape file. A landscape option hands a file or a short link to
 * the system chooser. A screenshot option starts a composite export task behind a cancellable
 * progress dialog. That task renders the scene into a bitmap on the window's thread controller and
 * hands it back to the main thread as a JPEG content URI. Sibling tasks build a caption from the
 * current moment and weather and, for some landscapes, a short dynamic link. When the composite
 * finishes, finishListener joins the caption, a download label and the link, then opens a chooser
 * through the fragment's native window controller. isSharing, set by showProgress and cleared by
 * dismissProgress, blocks a second request while an export is in flight.
 */
package app.main

import android.app.Activity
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

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task as RsTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.Threads
import rs.lib.mp.time.Moment

import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.yodata.YoNumber

import core.Logger
import core.MainThread
import device.DeviceProfile
import gl.GlCapture
import landscapefile.LandscapeFileSharer
import config.AppConfig
import i18n.DateNames
import ui.ActivityResultController
import sharing.ShareHooks
import core.Action
import core.DebugFlags
import core.Logger as DebugLog
import time.TimeUtils
import units.UnitFormatter
import yo.host.HostApp

class ShareController(private val fragment: MainFragment) {

    /**
     * The dialog opened by showProgress; it is null whenever no progress dialog is showing.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * The most recently started export task, kept so that cancelling the progress dialog can
     * cancel it.
     */
    private var task: RsTask? = null
    /**
     * True from showProgress until dismissProgress; start drops new requests while it is set. The
     * landscape file and link paths never set it.
     */
    private var isSharing = false
    /**
     * Set when the user cancels the progress dialog and reset by showProgress. renderScreenshot
     * checks it after drawing and again after reading pixels, so a cancelled export yields a null
     * bitmap instead of a file.
     */
    private var dismissRequested = false
    private var disposed = false

    // 1 - regular screenshot, 2 - square screenshot
    private var screenshotMode = 1

    /**
     * Closes the dialog if one is up and clears isSharing so start works again. It is called with
     * null on cancel and with the task's error on finish; any non-null error only shows a short
     * localized toast.
     */
    private fun dismissProgress(e: RsError?) {
        progressDialog?.let {
            it.dismiss()
        }
        progressDialog = null
        isSharing = false

        if (e != null) {
            Toast.makeText(fragment.activity, AppConfig.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Throws if the fragment is not attached to an activity, so every dialog and intent built from
     * it needs a live host.
     */
    private fun requireHostActivity(): Activity = fragment.requireActivity()

    /**
     * Attached to the cancelable progress dialog, so it fires when the user backs out of or taps
     * outside the dialog.
     */
    private val cancelListener = DialogInterface.OnCancelListener { dialog ->
        onProgressCancelled(dialog)
    }

    /**
     * The task is cancelled first so its finish callbacks return early on isCancelled and never
     * reach the share intent. The flag is set before the dialog closes so a render already in
     * progress abandons its bitmap.
     */
    private fun onProgressCancelled(d: DialogInterface?) {
        task?.cancel()
        dismissRequested = true
        dismissProgress(null)
    }

    /**
     * Resetting dismissRequested here keeps an earlier cancellation from aborting the new export.
     */
    private fun showProgress() {
        isSharing = true
        dismissRequested = false

        val builder = AlertDialog.Builder(requireHostActivity())
        val message = AppConfig.get("Please wait...")
        builder.setMessage(message).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)

        val dialog = builder.create()
        dialog.show()

        progressDialog = dialog
    }

    /**
     * Finish handler for ExportLocationScreenshotTask. A cancelled task returns at once, because
     * onProgressCancelled has already closed the dialog. An error returns after dismissProgress
     * shows the toast. Otherwise the caption, link and screenshot URI are combined into one image
     * share.
     */
    private val finishListener = object : RsTask.FinishCallback {
        override
        fun onFinish(event: TaskEvent) {
            val exportTask = event.task as ExportLocationScreenshotTask
            if (exportTask.isCancelled) return
            val ex: RsError? = exportTask.getError()
            dismissProgress(ex)

            if (ex != null) return

            val textTask: ExportLocationScreenshotTask.ShareTextTask = exportTask.getTextTask()
            val text = textTask.getText() ?: throw IllegalStateException("Required value was null.")

            val info: LocationInfo =
                fragment.win.model.location.mainInfo ?: throw IllegalStateException("Required value was null.")
            val name = info.name
            val subject = AppConfig.get("YoWindow Weather") + ": " + name

            val downloadLabel: String = AppConfig.get("Download YoWindow Weather")
            // The store download URL is the fallback. It is replaced only when a link task exists
            // and succeeded, so exports without a link task, or with a failed one, still carry a
            // working link.
            var shortUrl: String = StoreUtil.getShortDownloadFreeUrl()
            val linkTask = exportTask.getLinkTask()

            if (linkTask?.isSuccess == true) {
                shortUrl = linkTask.getUrl() ?: throw IllegalStateException("Required value was null.")
            }

            // For example, caption "Paris" plus a weather line, then a newline, the localized
            // download label, a space and the URL.
            val shareText = text + "\n" + downloadLabel + " " + shortUrl
            val screenshotTask = exportTask.getScreenshotTask()
            // Set by saveScreenshot just before the screenshot task reports done.
            val uri: Uri = screenshotTask.getUri() ?: throw IllegalStateException("Required value was null.")
            startShareIntent(uri, subject, shareText)
        }
    }

    /**
     * Must be called on the main thread; the assertion enforces this before any dialog is built.
     */
    fun start() {
        MainThread.instance.controller.assertThread()
        if (isSharing) {
            Logger.info("Share requested while sharing, skipped")
            return
        }

        showShareDialog()
    }

    /**
     * Builds two parallel lists, tags and labels, in the same order, so the index the user taps
     * maps back to a tag. On a portrait device that can share square with a picture landscape,
     * tags are [square, screenshot, file]; otherwise "screenshot" may be the only entry.
     */
    private fun showShareDialog() {
        val tags: MutableList<String> = mutableListOf("screenshot")
        val labels: MutableList<String?> = mutableListOf(AppConfig.get("Screenshot"))

        val resources = fragment.resources
        val config = resources.configuration
        val orientation: Int = config.orientation

        if (DeviceProfile.canShareSquare() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            tags.add(0, "square")
            labels.add(0, AppConfig.get("Square"))
        }
        // The landscape currently shown on the stage, as opposed to the one resolved from the
        // selected location in startScreenshotExport.
        val launcher: LandscapeInfo =
            fragment.win.uiController.stageController.scene.landscapeHost.landscapeController.landscape.mainInfo
        if (launcher.manifest.type == "picture") {
            tags.add("file")
            labels.add(AppConfig.get("Landscape file"))
        }

        val id = launcher.id ?: throw IllegalStateException("Required value was null.")
        // Local and content-URL landscapes are shared as a file; all others go out as a link to
        // the landscape server.
        val isLocal: Boolean = LandscapeInfo.Companion.isLocal(id) || LandscapeInfo.Companion.isContentUrl(
            id
        )

        val b = AlertDialog.Builder(fragment.activity)
        b.setTitle(AppConfig.get("Share"))
        b.setItems(
            labels.toTypedArray() as Array<CharSequence?>
        ) { dialog: DialogInterface?, which: Int ->
            onShareOptionChosen(tags, isLocal, launcher, orientation, dialog, which)
        }

        b.show()
    }

    private fun onShareOptionChosen(
        tags: MutableList<String>,
        isLocal: Boolean,
        launcher: LandscapeInfo,
        orientation: Int,
        dialog: DialogInterface?,
        which: Int
    ) {
        // which is the tapped row of the label array, and that array shares its order with tags.
        val tag = tags[which]
        if ("file" == tag) {
            if (isLocal) {
                shareLandscapeFile()
            } else {
                shareLandscapeLink(launcher)
            }
            return
        } else if ("square" == tag) {
            // Defaults to a regular screenshot and switches to square only when the same test that
            // added the option still passes. orientation is the value captured when the dialog was
            // built.
            screenshotMode = 1
            if (DeviceProfile.canShareSquare() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenshotMode = 2
            }

            startScreenshotExport()
        } else if ("screenshot" == tag) {
            screenshotMode = 1
            startScreenshotExport()
        }
    }

    /**
     * Sends the JPEG URI with a subject and text through a chooser. The EXTRA_INITIAL_INTENTS
     * array is empty. onBeforeNativeWindowOpen2 runs before the chooser opens and
     * onAfterNativePopupClosed2 after it closes.
     */
    private fun startShareIntent(uri: Uri, subject: String, shareText: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/jpeg"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)

        val extraIntents = java.util.ArrayList<Intent?>()
        val chooserIntent = Intent.createChooser(
            shareIntent, AppConfig.get("Share")
        )
        val intentArray = extraIntents.toTypedArray()
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        DebugLog.log("openSharingScreenshotIntent(), before native-window open")
        fragment.onBeforeNativeWindowOpen2()
        val nativeWindowController = fragment.nativeWindowController
        // Registered before open. It removes itself only on a result whose first argument is true;
        // results with false leave it registered for the next event.
        nativeWindowController.onResult.add(object : EventListener<ActivityResultController.Result?> {
            override fun onEvent(event: ActivityResultController.Result?) {
                if (event == null) return
                val done: Boolean = event.args[0] as Boolean
                if (!done) return
                nativeWindowController.onResult.remove(this)
                fragment.onAfterNativePopupClosed2()
            }
        })
        nativeWindowController.open(fragment, chooserIntent)
    }

    /**
     * Switches the stage to the current screenshot mode, validates it and draws one frame. The
     * mode is put back to 0 right after drawing, so later frames are regular. Pixels are then read
     * from the origin: a 1080x1920 stage gives 1080x1080 in mode 2 and 1080x1920 in mode 1.
     */
    private fun renderScreenshot(): Bitmap? {
        val uiController = fragment.win.uiController
        val stageController = uiController.stageController
        val hud = uiController.renderer

        stageController.setScreenshotMode(screenshotMode)
        stageController.validate()
        hud.onDrawFrame(null)
        stageController.setScreenshotMode(0)

        // A cancel that arrived during drawing abandons the export before pixels are read.
        if (dismissRequested) return null

        val stage = uiController.stage

        val w = stage.width

        var x = 0
        var y = 0

        var width = w
        var height: Int

        // A square screenshot is as high as it is wide
        if (screenshotMode == 2) {
            height = w
        } else {
            height = stage.height
        }

        val jpegBmp = GlCapture.readPixels(x, y, width, height)
        if (dismissRequested) return null
        // JPEG stores no alpha channel, so the bitmap is marked opaque before compression.
        jpegBmp.setHasAlpha(false)
        return jpegBmp
    }

    /**
     * Exports only a screenshot file, using whatever screenshotMode was last set; the caller
     * supplies the subject and text. There is no caption task and no link task here.
     */
    fun shareScreenshot(subject: String, message: String) {
        val task: ExportScreenshotFileTask = ExportScreenshotFileTask()

        task.onFinishCallback = object : RsTask.FinishCallback {
            override
            fun onFinish(event: TaskEvent) {
                val fileTask = event.task as ExportScreenshotFileTask
                if (fileTask.isCancelled) return
                val error = fileTask.getError()
                dismissProgress(error)
                if (error != null) return
                val uri: Uri = fileTask.getUri() ?: throw IllegalStateException("Required value was null.")
                startShareIntent(uri, subject, message)
            }
        }

        showProgress()
        task.start()
        // Stored so the progress dialog's cancel can reach this task.
        this.task = task
    }

    /**
     * Exports one screenshot. doStart queues the render on the window's thread controller.
     * saveScreenshot then writes the JPEG and ends the task with done or errorFinish.
     */
    inner class ExportScreenshotFileTask : RsTask() {
        private var uri: Uri? = null
        override fun doStart() {
            val controller = fragment.win.threadController
            controller.execute(object : Action {
                override fun run() {
                    // If the task was cancelled before this action ran, nothing is rendered or
                    // posted.
                    if (this@ExportScreenshotFileTask.isCancelled) return
                    val jpegBmp = renderScreenshot()
                    // Saving the file and finishing the task happen on the main thread; a null
                    // bitmap means the export was abandoned (the task cancelled), so the task is
                    // neither done nor failed here.
                    Threads.main.post(BitmapSetAction(this@ExportScreenshotFileTask, jpegBmp))
                }
            })
        }

        /**
         * Prefers the external cache directory and falls back to the internal one. It always
         * writes the same file name, so each export replaces the previous one. The bitmap is
         * recycled on both the success and failure paths, so callers must not use it afterwards.
         */
        fun saveScreenshot(b: Bitmap) {
            var dir = fragment.requireContext().externalCacheDir
            if (dir == null) {
                dir = fragment.requireContext().cacheDir
            }
            if (dir == null) throw IllegalStateException("Required value was null.")
            val dest = dir!!
            val file = File(dest, "/yowindow_screenshot.jpg")
            if (file.exists()) {
                file.delete()
            }
            try {
                writeJpeg(b, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (ee: Exception) {
                Logger.error("file save error...\n" + ee)
                b.recycle()
                errorFinish(RsError("error", AppConfig.get("Error")))
                return
            }
            b.recycle()

            val f = file.absolutePath
            val file1 = File(f)
            // Below API 24 a plain file URI is used. From API 24 a FileProvider content URI is
            // built under the app's authority; FileProvider throws IllegalArgumentException when
            // the file lies outside its configured paths. That case reports the path, whether the
            // file exists and whether it is a regular file, then fails the task.
            val u = if (Build.VERSION.SDK_INT < 24) Uri.fromFile(file1) else try {
                FileProvider.getUriForFile(
                    fragment.requireContext(), "yo.app.fileprovider", file1
                )
            } catch (e: IllegalArgumentException) {
                val s: String = String.format(
                    "file=%s,exists=%b,isFile=%b",
                    f, file1.exists(), file1.isFile
                )
                DebugFlags.report("Unable to share screenshot", s)
                errorFinish(RsError("error", AppConfig.get("Error")))
                return
            }
            // The URI is stored before done() so finish callbacks can read it through getUri.
            uri = u
            done()
        }

        /**
         * use closes the stream even when compression throws. IOException propagates to the catch
         * in saveScreenshot, which recycles the bitmap and fails the task.
         */
        @Throws(IOException::class)
        private fun writeJpeg(
            b: Bitmap,
            format: Bitmap.CompressFormat,
            quality: Int,
            filePath: String
        ) {
            FileOutputStream(filePath).use { out ->
                b.compress(format, quality, out)
                out.flush()
            }
        }

        fun getUri(): Uri? {
            return this.uri
        }
    }

    fun dispose() {
        disposed = true
    }

    /**
     * Same entry point as start, with the same main-thread and isSharing checks.
     */
    fun share() = start()

    /** Shares [message] as plain text; [title] heads the chooser. */
    fun shareMessage(title: String, message: String) {
        // Starts the chooser directly on the host activity. It bypasses the native window
        // controller hooks and leaves the progress state untouched.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, message)
        requireHostActivity().startActivity(Intent.createChooser(intent, title))
    }

    /**
     * Shows progress first, then resolves the landscape from the selected location's id. It throws
     * if the collection has no entry for that id. The stored task lets a cancel reach the
     * composite.
     */
    fun startScreenshotExport() {
        showProgress()
        val locationManager: LocationManager = HostApp.instance.model.locationManager
        val landscapeId =
            YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationManager.getSelectedId())
        val landscapeInfo: LandscapeInfo =
            LandscapeInfoCollection.getOrNull(landscapeId) ?: throw IllegalStateException("Required value was null.")

        val task = ExportLocationScreenshotTask(landscapeInfo)
        task.onFinishCallback = finishListener
        task.start()

        this.task = task
    }

    /**
     * Repeats the preconditions of the "file" option: the landscape must be a picture and its id
     * must not start with "http", or it throws. The file and intent come from createShareIntent.
     */
    private fun shareLandscapeFile() {
        ShareHooks.beforeLandscapeShare()
        val controller = fragment.win.uiController
        val snapshotController =
            controller.stageController.scene.landscapeHost.landscapeController
        val info: LandscapeInfo = snapshotController.landscape.mainInfo
        if (info.manifest.type != "picture") throw IllegalStateException("Not a picture")

        val id = info.id ?: throw IllegalStateException("Required value was null.")
        if (id.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }

        val intent = createShareIntent(requireHostActivity(), info)
        val nativeWindowController = fragment.nativeWindowController
        nativeWindowController.onResult.add(object : EventListener<ActivityResultController.Result?> {
            override fun onEvent(event: ActivityResultController.Result?) {
                if (event == null) return
                val done: Boolean = event.args[0] as Boolean
                if (!done) return
                nativeWindowController.onResult.remove(this)
                fragment.onAfterNativePopupClosed2()
            }
        })
        nativeWindowController.open(fragment, intent)
    }

    /**
     * The subject reads app title, " | ", localized "Landscape" and, when the manifest has a name,
     * " | " plus that name. The body is set twice, as plain text and as HTML, with the same
     * download link and landscape URL.
     */
    private fun shareLandscapeLink(info: LandscapeInfo) {
        ShareHooks.beforeLandscapeShare()
        val sb = StringBuilder()
        sb.append(AppConfig.get("YoWindow Weather"))
        sb.append(" | ").append(AppConfig.get("Landscape"))

        val manifest = info.manifest
        val name = manifest.name
        if (name != null) {
            sb.append(" | ").append(name)
        }

        val id = info.id ?: throw IllegalStateException("Required value was null.")
        val shortId = LandscapeServer.getShortId(id)
        // For example, short id "abc" gives the base URL followed by "/abc/landscape.yla".
        val url = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/landscape.yla"
        val text: String =
            AppConfig.get("YoWindow Weather app required to open the landscape.") + "\n" + AppConfig.get(
                "Download YoWindow Weather"
            ) + " " + "https://links.example/app\n" + AppConfig.get("Landscape file") + " " + url + "\n        \n"
        val html: String = """
            ${AppConfig.get("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/app">${AppConfig.get("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$url">${AppConfig.get("Landscape file")}</a>
            """.trimIndent()

        val subject: String = sb.toString()

        val shareTitle = AppConfig.get("Share")
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        // Both plain text and HTML extras are set; the type is plain text so ordinary text targets match.
        shareIntent.type = "text/plain"
        // NEW_TASK lets the chooser's target start in its own task.
        shareIntent.flags = shareIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val nativeWindowController = fragment.nativeWindowController
        nativeWindowController.onResult.add(object : EventListener<ActivityResultController.Result?> {
            override fun onEvent(event: ActivityResultController.Result?) {
                if (event == null) return
                val done: Boolean = event.args[0] as Boolean
                if (!done) return
                nativeWindowController.onResult.remove(this)
                fragment.onAfterNativePopupClosed2()
            }
        })
        val chooser = Intent.createChooser(shareIntent, shareTitle)
        nativeWindowController.open(fragment, chooser)
    }

    /**
     * Produces a short dynamic link for a landscape. The link request is built in init, so it
     * starts when ExportLocationScreenshotTask creates this task, not when it starts. doStart only
     * attaches an activity-scoped completion listener. A cancelled task ignores the result, a
     * failed request finishes with an error, and a success stores the link string and reports
     * done.
     */
    inner class LandscapeLinkTask(private val info: LandscapeInfo) : RsTask() {
        private var url: String? = null
        private val landscapeId: String
        private val shortLinkTask: Task<ShortDynamicLink>

        init {
            landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
            shortLinkTask = buildShortLink(landscapeId)
        }

        fun setUrl(value: String?) {
            url = value
        }

        override fun doStart() {
            val activity: Activity = requireHostActivity()
            shortLinkTask.addOnCompleteListener(activity, object : OnCompleteListener<ShortDynamicLink> {
                override
                fun onComplete(task: Task<ShortDynamicLink>) {
                    if (this@LandscapeLinkTask.isCancelled) {
                        return
                    } else if (!task.isSuccessful) {
                        errorFinish(RsError("error", AppConfig.get("Error")))
                        return
                    }

                    val shortLink = task.result?.shortLink
                    if (DebugFlags.enabled) {
                        task.result?.previewLink
                    }
                    setUrl(shortLink.toString())
                    this@LandscapeLinkTask.done()
                }
            })
        }

        fun getUrl(): String? = url
    }

    /**
     * Composite export for a location share. The caption and screenshot tasks are always added. A
     * link task is added only when the store check passes and the landscape id is remote or
     * native; otherwise getLinkTask returns null.
     */
    inner class ExportLocationScreenshotTask(private val info: LandscapeInfo) : CompositeTask() {
        private val textTask: ShareTextTask = ShareTextTask()
        private val screenshotTask: ExportScreenshotFileTask = ExportScreenshotFileTask()
        private var linkTask: LandscapeLinkTask? = null

        override fun doInit() {
            add(textTask)
            add(screenshotTask)

            if (YoModel.store == Store.HUAWEI) return

            val id = info.id ?: throw IllegalStateException("Required value was null.")
            // Local and content-URL landscapes have no server page to link to, so no link task is
            // added for them.
            if (!LandscapeInfo.Companion.isRemote(id) && !LandscapeInfo.Companion.isNative(id)) return

            val task = LandscapeLinkTask(info)

            add(task, true)
            this.linkTask = task
        }

        fun getLinkTask(): LandscapeLinkTask? {
            return linkTask
        }

        fun getScreenshotTask(): ExportScreenshotFileTask {
            return screenshotTask
        }

        fun getTextTask(): ShareTextTask {
            return textTask
        }

        /**
         * Builds the share caption. The text is computed on the window's thread controller, and a
         * done action is then posted to the main thread. Cancellation before the action runs skips
         * both steps.
         */
        inner class ShareTextTask : RsTask() {
            private var text: String? = null

            override fun doStart() {
                val win = fragment.win
                win.threadController.execute(object : Action {
                    override fun run() {
                        if (this@ShareTextTask.isCancelled) return
                        val model = win.model.momentModel
                        setText(buildTitle(model))
                        MainThread.instance.controller.post(ShareTextDoneAction(this@ShareTextTask))
                    }
                })
            }

            fun getText(): String? = this.text

            fun setText(tx: String) {
                this.text = tx
            }

            /**
             * Starts from the location title. A live moment keeps it as is. Today and tomorrow get
             * forecast wording. Any other date inside the forecast range becomes "Weather forecast
             * for Weekday (Month Day) in Title"; outside the range, ", Month Day" is appended.
             * When weather is present, a second line adds the temperature and the sky description.
             */
            private fun buildTitle(model: MomentModel): String {
                val moment: Moment = model.moment
                val location: Location = model.location
                val information: LocationInfo = location.requireInfo()
                var title = information.formatTitle()

                if (!moment.isLive()) {
                    if (moment.isToday()) {
                        title = AppConfig.format("Today in {0} (forecast)", title)
                    } else if (moment.isTomorrow()) {
                        title = AppConfig.format("Tomorrow in {0} (forecast)", title)
                    } else {
                        val dateMillis = moment.getLocalTime()
                        val gmtTime = moment.getGmt()
                        // The month value indexes monthNames directly, so it is zero-based.
                        val monthIndex: Int = TimeUtils.getMonth(dateMillis)
                        val monthName = DateNames.monthNames()[monthIndex]
                        val dayText = TimeUtils.getDayOfMonth(dateMillis).toString()
                        val dateText = "$monthName $dayText"
                        val gmtRange = location.weather.forecast.gmtRange
                        if (gmtRange != null && gmtRange.contains(gmtTime)) {
                            // getDayOfWeek is one-based here; subtracting 1 indexes weekdayNames.
                            val dayMonthName = DateNames.weekdayNames()[TimeUtils.getDayOfWeek(dateMillis) - 1] as String
                            val rangeName = dayMonthName + " (" + dateText + ")"
                            title = AppConfig.format("Weather forecast for {0} in {1}", rangeName, title)
                        } else {
                            title += ", $dateText"
                        }
                    }
                }

                val weather: MomentWeather = model.weather
                if (weather.have) {
                    var tail = ""
                    val temperature: YoNumber = weather.temperature
                    if (temperature.isProvided()) {
                        tail = "" + UnitFormatter.format("temperature", temperature.value, true)
                    }
                    if (weather.sky.description.isProvided()) {
                        tail += ", " + WeatherUtil.formatDescription(weather)
                    }
                    // Weather goes on its own line under the title
                    title += """

                $tail
                """.trimIndent()
                }
                return title
            }
        }
    }

    /** Finds the landscape that a shared link names (among those the program knows). */
    class SharedLandscapeLoader {
        /**
         * Returns null when the collection has no landscape for the id.
         */
        fun load(landscapeId: String): LandscapeInfo? =
            yo.lib.mp.model.landscape.LandscapeInfoCollection.getOrNull(landscapeId)
    }

    companion object {
        /**
         * A single shared loader, exposed as a static field to Java callers.
         */
        @JvmField
        val loader = SharedLandscapeLoader()

        /**
         * Prepares the landscape file under the same FileProvider authority the screenshot export
         * uses, and wraps it in a share intent.
         */
        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            val shareData = LandscapeFileSharer.prepareFile(context, landscapeInfo, "yo.app.fileprovider")
            return LandscapeFileSharer.createIntent(shareData)
        }

        /**
         * Waits on the short-link request inside a GlobalScope coroutine and discards the
         * resulting string. The job only signals completion; it fails if Tasks.await throws.
         */
        fun launchShortLinkJob(landscapeId: String): Job {
            return GlobalScope.launch {
                Tasks.await(buildShortLink(landscapeId)).shortLink.toString()
            }
        }

        /** Makes the short links of shared landscapes (createShortLink). */
        val linkBuilder: Companion
            get() = this

        /**
         * Alias of buildShortLink with no extra processing.
         */
        fun createShortLink(link: String): Task<ShortDynamicLink> = buildShortLink(link)

        /**
         * Native landscape ids are replaced by their server URL; every other id is used as given
         * as the deep link. The request sets Android and iOS parameters and asks for the SHORT
         * suffix. The returned task completes asynchronously.
         */
        fun buildShortLink(landscapeId: String): Task<ShortDynamicLink> {
            var id = landscapeId

            if (LandscapeInfo.Companion.isNative(id)) {
                // Native landscapes are linked by their short id on the landscape server
                val shortId = NativeLandscapeIds.findShortId(id)
                id = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId
            }

            val linkTask: Task<ShortDynamicLink> = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(id))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder().setMinimumVersion(844).build()
                )
                .setIosParameters(
                    DynamicLink.IosParameters.Builder("com.example.weather.ios.free").build()
                )
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)

            return linkTask
        }
    }
}
