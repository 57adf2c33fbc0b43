package home

/** Loads landscapes the window is asked for; a result waits while the user decides on it. */
interface LandscapeLoader {
    fun getPendingResult(): Any?
}
