package landscape

import main.MainModel
import rs.lib.mp.event.Event
import scene.CachedLayoutObject

/**
 * The base of the screens that show a landscape with its controls over it, for the main view
 * [view]: a double touch toggles the view's window mode; a window mode or safe-insets change lays
 * the screen out again; once disposed, it does nothing more.
 */
public open class LandscapeScreen(val view: MainModel) : app.waitscreen.Screen()
{
    /** The controller of the landscape session shown here; set when the session starts. */
    lateinit var sessionController: LandscapeSessionController

    private val windowModeChange = WindowModeChange(this)
    private val safeInsetsChange = SafeInsetsChange(this)

    init {
        view.onWindowModeChange.subscribe(windowModeChange)
        view.onSafeInsetsChange.subscribe(safeInsetsChange)
    }

    /** The main view's model (the same as [view]). */
    val model: MainModel
        @JvmName("modelValue") get() = view

    fun getModel(): MainModel = view

    val controller: LandscapeSessionController
        get() = sessionController

    /** The landscape shown on this screen. */
    val landscape: LandscapeView
        get() = sessionController.landscapeHolder.landscape

    /** Whether a landscape session was started here (sessionController is set). */
    fun isSessionStarted(): Boolean = this::sessionController.isInitialized

    /** The view that holds the landscape shown on this screen (with its scroll controller). */
    fun sessionNest(): LandscapeView2 = sessionController.session.nest

    /** Toggles the window mode between normal and fullscreen. */
    fun onDoubleTouch(event: Event) {
        if (isDisposed()) return
        view.isFullscreen = !view.isFullscreen
        event.consumed = true
    }

    /** The window mode changed: the screen's room changed, so it is laid out again. */
    fun onWindowModeChange(res: Any?) {
        if (isDisposed()) return
        invalidate()
    }

    /** The safe insets changed: the controls are laid out again inside them. */
    fun onSafeInsetsChange(res: Any?) {
        if (isDisposed()) return
        invalidate()
    }

    override fun doBeforeChildrenDispose() {
        view.onWindowModeChange.unsubscribe(windowModeChange)
        view.onSafeInsetsChange.unsubscribe(safeInsetsChange)
        super.doBeforeChildrenDispose()
    }

    // Callable wrapper that forwards a double-touch event to the screen; it holds the screen
    // strongly, so the screen stays reachable while this is registered.
    public class DoubleTouch : (Event) -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke(event: Event) : Unit {
            landscape.onDoubleTouch(event)
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

    // Forwards a window-mode change to the screen; the payload is passed through untyped and
    // unchecked, so the screen handler must cope with any value, including null.
    public class WindowModeChangeAlt : (Any?) -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke(res: Any?) {
            landscape.onWindowModeChange(res)
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

    public class DoubleTouchAlt : (Event) -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke(event: Event) : Unit {
            landscape.onDoubleTouch(event)
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

    public class WindowModeChange : (Any?) -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke(res: Any?) {
            landscape.onWindowModeChange(res)
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

    // Same forwarding as SafeInsetsChange, with the payload passed through unchanged.
    public class SafeInsetsChangeAlt : (Any?) -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke(res: Any?) {
            landscape.onSafeInsetsChange(res)
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

    public class SafeInsetsChange : (Any?) -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke(res: Any?) {
            landscape.onSafeInsetsChange(res)
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

    // Resets the session controller's event box; unlike ViewAction, it has no disposed check.
    public class EventBoxReset : () -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke() : Unit {
            landscape.sessionController.eventBox.reset()
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

    public class ViewAction : () -> Unit
    {
        private val landscape: LandscapeScreen

        public override operator fun invoke() : Unit {
            // The callback can be invoked after the screen is disposed, so it returns early rather
            // than touching the view.
            if (landscape.isDisposed()) {
                return;
            }
            landscape.view.getContent().refresh()
        }

        public constructor(landscape: LandscapeScreen) {
            this.landscape = landscape
        }
    }

}
