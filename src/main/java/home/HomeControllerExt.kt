package home

import yo.window.HomeController

/** Opens the landscape organizer at [landscapeId]; [extras] go to the organizer (scroll, reply). */
fun HomeController.openLandscape(landscapeId: String, extras: Map<String, Any?>?) = openLandscapeOrganizer(landscapeId, extras)

/** Shows the landscape [landscapeId] in the window. */
fun HomeController.openLandscape(landscapeId: String, moveCamera: Boolean) = selectLandscape(landscapeId, moveCamera)
