package home

import yo.window.HomeController

/** Remembers the landscapes the window showed, most recent first. */
class LandscapeRecorder(private val controller: HomeController) {
    private val ids = ArrayList<String>()

    fun record(landscapeId: String) {
        ids.remove(landscapeId)
        ids.add(0, landscapeId)
    }

    fun getRecent(): List<String> = ids
}
