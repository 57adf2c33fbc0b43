/*
 * Shows the About screen by loading an HTML page from the app assets into a WebView with
 * JavaScript enabled. Page scripts can read build strings through the JavaApi object registered as
 * "javaApi". A progress dialog is shown before loading starts, and WebProgressClient closes it
 * once the reported progress reaches 100. doDestroy closes the dialog if it is still showing and
 * destroys the WebView.
 */
package yo.host.ui.options

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.resources.IntegerIds
import java.io.IOException
import java.io.InputStream
import k7.EdgeToEdgeHelper
import app.util.Assertions
import core.Clock
import core.Logger
import n9.BuildInfo
import nh.BaseSettingsActivity
import config.AppConfig
import reporting.ErrorReporter
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

@SuppressLint("SetJavaScriptEnabled")
class AboutActivity : BaseSettingsActivity(
    HostApp.get().sessionInfo
)  {
    private lateinit var progressDialog: ProgressDialog

    private var destroyed = false
    private val buildInfo: BuildInfo = BuildInfo()

    override fun doCreate(savedInstanceState: Bundle?) {
        // UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own catch. It
        // closes the screen without logging, while any other failure is logged before finishing.
        try {
            setContentView(R.layout.about_activity)
        } catch (e: UnsatisfiedLinkError) {
            finish()
            return
        } catch (e: Exception) {
            Logger.error(e)
            finish()
            return
        }

        EdgeToEdgeHelper.setup(this, findViewById(R.id.about_layout))

        val actionBar = checkNotNull(supportActionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)

        this.title = AppConfig.localize("About")

        val webView = findViewById<View>(R.id.web_content) as WebView
        // A shorter page is chosen when YoModel.isSberDevice() is true, and the full about.html
        // otherwise.
        val page = "about/" + (if (YoModel.isSberDevice()) "about_ru_short.html" else "about.html")
        var istream: InputStream? = null
        try {
            istream = getAssets().open(page)
        } catch (e: IOException) {
            // An asset that fails to open is only reported here, and execution continues to the
            // read below.
            ErrorReporter.logException(e)
        }
        val html: String? = Assertions.readText(istream!!)

        webView.setWebChromeClient(WebProgressClient())
        val javaApi = JavaApi(this.applicationContext)
        webView.getSettings().setJavaScriptEnabled(true)
        webView.addJavascriptInterface(javaApi, "javaApi")
        // setForceDarkAllowed exists only from API 29, and it is also gated by a resource flag.
        if (Build.VERSION.SDK_INT >= 29 && resources.getBoolean(IntegerIds.allowForceDark)) {
            webView.setForceDarkAllowed(true)
        }

        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(AppConfig.localize("Please wait..."))
        progressDialog.setProgress(0)
        progressDialog.show()

        // The base URL points into the about asset folder, so relative links and resources in the
        // HTML resolve against the bundled files.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html!!, "text/html", "utf-8", null)
    }

    override fun doDestroy() {
        destroyed = true
        // The isInitialized check is needed because doCreate can finish early, before
        // progressDialog is assigned.
        if (this::progressDialog.isInitialized && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        // The cast is nullable because the layout may never have been set when doCreate bailed
        // out.
        val webView = findViewById<View>(R.id.web_content) as WebView?
        webView?.destroy()
    }

    private inner class WebProgressClient: WebChromeClient() {
        /**
         * Mirrors WebView load progress (0 to 100) into the dialog and closes the dialog at
         * exactly 100.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressDialog.setProgress(newProgress)
            if (newProgress == 100) {
                progressDialog.dismiss()
            }
            super.onProgressChanged(view, newProgress)
        }

    }

    inner class JavaApi(context: Context) {
        @JavascriptInterface
        fun getForPdaString(): String {
            return buildInfo.forPdaString()
        }

        @JavascriptInterface
        fun getFacebookString(): String {
            return buildInfo.facebookString()
        }

        @JavascriptInterface
        fun getMadeInRussia(): String {
            return buildInfo.madeInRussia()
        }

        @JavascriptInterface
        fun getBuildVersion(): String {
            return buildInfo.buildVersion()
        }

        @JavascriptInterface
        fun enableDebug() {
            Clock.get().addListener {
                DebugOptions.isDebugMode = !DebugOptions.isDebugMode
                YoModel.options.apply()
            }
            this@AboutActivity.finish()
        }
    }

    companion object
}
