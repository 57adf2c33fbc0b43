package yo.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.main.HomeScreen
import app.main.HostFragment
import app.main.MainFragment
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The start screen on TVs: the main screen shown full size (its GL surface takes the TV's key
 * focus); what the activity forwards goes on to the main screen.
 */
class TvFragment : HostFragment() {
    private val main: MainFragment?
        get() = if (view == null) null else childFragmentManager.findFragmentById(requireView().id) as? MainFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        view.id = View.generateViewId()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(view.id, MainFragment()).commitNow()
        }
        main?.childFragmentManager?.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                if (f is LandscapeOrganizerFragment) focusOrganizer()
            }
        }, false)
    }

    override fun onNewIntent(intent: Intent) {
        main?.handleNewIntent(intent)
    }

    override fun onPostResume() {
        main?.handlePostResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        main?.handleWindowFocusChanged(hasFocus)
    }

    // the location search over the screen (on the activity's back stack) closes first
    override fun onBackPressed(): Boolean = parentFragmentManager.popBackStackImmediate() || main?.handleBackPressed() ?: false

    override val win: HomeScreen
        get() = getRootFragment().win

    /** The main screen shown inside. */
    fun getRootFragment(): MainFragment = checkNotNull(main) { "main screen not shown" }

    /** Opens the landscape organizer at [landscapeId] over the main screen, with the remote's key focus; [callback] gets the pick. */
    fun openLandscapeOrganizer(landscapeId: String?, callback: ((LandscapeOrganizerResult) -> Unit)? = null) {
        val args = Bundle()
        if (landscapeId != null) args.putString("extra_scroll_to_landscape", landscapeId)
        getRootFragment().getLandscapeOrganizerController().open(args, callback)
        // its list takes the remote's key focus once shown (a new one when it resumes); when it hides, the focus goes back to
        // the GL surface (the window's first focusable view)
        getRootFragment().childFragmentManager.executePendingTransactions()
        focusOrganizer()
    }

    private fun focusOrganizer() {
        requireView().findViewById<View>(R.id.landscape_organizer_container)?.findViewById<View>(R.id.list)?.requestFocus()
    }

    /** The landscape organizer of older versions (debug menu): the same organizer, opened at [landscapeId] through the window, which previews and selects the pick. */
    fun openLandscapeOrganizerLegacy(landscapeId: String?) = win.openLandscapeOrganizer(landscapeId)

    /** Loads the weather of the location shown again. */
    fun refreshLocation() {
        val win = getRootFragment().win
        win.getGlThread().post { win.getModel().getLocation().weather.loadWeather(false, 0L, false) }
    }
}
