package landscape

import app.thunder.ColorTransformHelper
import rs.lib.mp.task.Task
import yo.lib.mp.model.location.moment.MomentModel
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.Location

/**
 * The controller of the landscape session a screen shows: it holds the [session] and the
 * [eventBox] of the events waiting to be shown on it, and puts another landscape into the session
 * ([updateLandscape]).
 */
class LandscapeSessionController(val session: LandscapeSession) {
    val eventBox = EventBox()

    /** The context of the landscape shown (its stage, moment and light). */
    fun getContext(): ColorTransformHelper = session.context

    /** The nest that holds the landscape shown. */
    val landscapeHolder: LandscapeView2
        get() = session.nest

    /** The moment of the location the session shows (its location is the selected one). */
    val selectedLocation: MomentModel
        get() = session.context.momentModel

    private val commands = Commands()
    private val locationController = LocationController()

    /** What the user asks of the session from the screen's controls. */
    fun getCommands(): Commands = commands

    /** The location the session shows. */
    fun getLocationController(): LocationController = locationController

    inner class Commands {
        /** Told the name of each command (e.g. PLAY_EGG); the landscape plays it. */
        val onCommand = Signal<String>()

        fun playEgg() = onCommand.dispatch(PLAY_EGG)

        /** Asks for the location search (OPEN_LOCATION), from the location [id] shown. */
        fun openLocation(id: String?) = onCommand.dispatch(OPEN_LOCATION)
    }

    inner class LocationController {
        fun getLocation(): Location = session.context.momentModel.location
    }

    companion object {
        const val PLAY_EGG = "playEgg"
        const val OPEN_LOCATION = "openLocation"
    }

    /** REGULAR, or EDIT_LANDSCAPE while the landscape shown is edited. */
    private var mode = yo.window.HomeController.Mode.REGULAR

    fun getMode(): yo.window.HomeController.Mode = mode

    fun setMode(value: yo.window.HomeController.Mode) {
        mode = value
    }

    /** The landscape shown is only previewed (not yet picked for the location). */
    var isPreview = false
        private set

    private var loadTask: LandscapeTaskBase? = null

    /**
     * Loads the landscape [landscapeId] and shows it in place of the current one once loaded; a
     * newer call cancels a load still running. [preview] tells whether it is only previewed.
     */
    fun updateLandscape(landscapeId: String, preview: Boolean) {
        isPreview = preview
        loadTask?.cancel()
        // a registered landscape's class, or a photo landscape for a path or URI
        val task = LandscapeTaskFactory.create(session.context, landscapeId)
        loadTask = task
        task.onFinishCallback = Task.Callback {
            if (loadTask !== task) return@Callback
            loadTask = null
            if (!task.isSuccess) return@Callback
            // The session hears the nest's landscape change and moves over to the new landscape.
            session.nest.attachLandscape(task.landscape)
        }
        task.start()
    }
}
