/*
 * Shows a plain vertical layout with a location-permission prompt and reports its outcome once
 * through onFinished. The host calls start() so back presses count, shows getFragment(), and the
 * fragment reports back through its controller reference: Allow requests fine and coarse location,
 * Not now finishes with false, and the permission result finishes with true when anything was
 * granted. The finished flag lets only the first outcome through; dispose() cuts the fragment's
 * link and clears the signal's listeners.
 */
package b8

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import config.AppConfig
import rs.lib.mp.event.Signal
import yo.app.R

/**
 * The first-launch screen that asks for the location permission. onFinished carries true when the
 * permission was granted, false when the user skipped it or went back.
 */
class OnboardingController(private val activity: FragmentActivity) {
    val onFinished = Signal<Boolean?>()
    private var started = false
    private var finished = false
    private val fragment = OnboardingFragment().also { it.controller = this }

    fun isStarted(): Boolean = started

    fun getFragment(): Fragment = fragment

    fun start() {
        // A second start() throws IllegalStateException, since started is never reset.
        check(!started) { "Already started" }
        started = true
    }

    /** Back ends the onboarding as skipped. */
    fun onBackPressed(): Boolean {
        // Before start() or after an outcome, back is left to the host by returning false.
        if (!started || finished) return false
        finish(false)
        return true
    }

    internal fun finish(granted: Boolean) {
        // Only the first outcome is dispatched; a later click, permission result or back press is
        // ignored.
        if (finished) return
        finished = true
        onFinished.dispatch(granted)
    }

    fun dispose() {
        // After this, clicks and permission results in a fragment that is still shown reach no
        // controller.
        fragment.controller = null
        onFinished.clear()
    }

    class OnboardingFragment : Fragment() {
        internal var controller: OnboardingController? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = requireContext()
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.CENTER
            val text = TextView(context)
            text.text = AppConfig.translate("Allow YoWindow to find your location to show the weather where you are")
            layout.addView(text)
            val allow = Button(context)
            allow.id = R.id.onboarding_allow
            allow.text = AppConfig.translate("Allow")
            allow.setOnClickListener {
                @Suppress("DEPRECATION")
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE)
            }
            layout.addView(allow)
            val skip = Button(context)
            skip.id = R.id.onboarding_skip
            skip.text = AppConfig.translate("Not now")
            skip.setOnClickListener { controller?.finish(false) }
            layout.addView(skip)
            return layout
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // Results of any other permission request made by this fragment are ignored.
            if (requestCode != REQUEST_CODE) return
            // True if any requested permission was granted, e.g. coarse alone still gives true; an
            // empty grantResults array gives false.
            controller?.finish(grantResults.any { it == PackageManager.PERMISSION_GRANTED })
        }
    }

    companion object {
        private const val REQUEST_CODE = 0x4f42
    }
}
