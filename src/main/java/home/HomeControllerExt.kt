package home

import core.Clock
import yo.window.HomeController

/** Opens the landscape organizer at [landscapeId]; [extras] go to the organizer (scroll, reply). */
fun HomeController.openLandscape(landscapeId: String, extras: Map<String, Any?>?) = openLandscapeOrganizer(landscapeId, extras)

/** Shows the landscape [landscapeId] in the window and saves it for the location (on the main thread, where the choice is made). */
fun HomeController.openLandscape(landscapeId: String, moveCamera: Boolean) = Clock.getMainThread().post { selectLandscape(landscapeId, moveCamera) }
