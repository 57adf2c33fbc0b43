package yo.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.main.HomeScreen
import app.main.HostFragment
import app.main.MainFragment

/**
 * The start screen on TVs: the main screen shown full size, with the TV's key focus on it; what
 * the activity forwards goes on to the main screen.
 */
class TvFragment : HostFragment() {
    private val main: MainFragment?
        get() = if (view == null) null else childFragmentManager.findFragmentById(requireView().id) as? MainFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        view.id = View.generateViewId()
        view.isFocusable = true
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(view.id, MainFragment()).commitNow()
        }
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

    override fun onBackPressed(): Boolean = main?.handleBackPressed() ?: false

    override val win: HomeScreen
        get() = getRootFragment().win

    /** The main screen shown inside. */
    fun getRootFragment(): MainFragment = checkNotNull(main) { "main screen not shown" }

    /** Opens the landscape organizer at [landscapeId] over the main screen (no result callback on TV). */
    fun openLandscapeOrganizer(landscapeId: String?) {
        val args = Bundle()
        if (landscapeId != null) args.putString("extra_scroll_to_landscape", landscapeId)
        getRootFragment().getLandscapeOrganizerController().open(args, null)
    }

    /** The landscape organizer of older versions (debug menu): the same organizer, opened at [landscapeId]. */
    fun openLandscapeOrganizerLegacy(landscapeId: String?) = openLandscapeOrganizer(landscapeId)

    /** Loads the weather of the location shown again. */
    fun refreshLocation() {
        val win = getRootFragment().win
        win.getGlThread().post { win.getModel().getLocation().weather.loadWeather(false, 0L, false) }
    }
}
