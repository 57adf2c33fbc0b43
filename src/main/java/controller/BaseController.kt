package controller

/**
 * A controller the host keeps for the app's life; it hears when an activity of the app starts or
 * stops.
 */
abstract class BaseController {
    open fun onActivityEvent() {}
}
