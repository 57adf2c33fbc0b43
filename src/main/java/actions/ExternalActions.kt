package actions

/** Actions the window asks of the world outside the app (a browser for a link). */
interface ExternalActions {
    fun openUrl(url: String)
}
