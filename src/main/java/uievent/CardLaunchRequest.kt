package uievent

import core.LandscapeParams

/** Asks the screen to open the card (activity) [code], with [data] as its extras; the code is also the request code. */
class CardLaunchRequest(val code: Int, val data: LandscapeParams? = null)
