package landscape

import rs.lib.mp.event.Event

public class LandscapeScreen
{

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
