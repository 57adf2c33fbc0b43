package info

import id.DebugInfo
import yo.window.HomeController

/** The window's debug text: its state, then the platform's flags and display facts. */
open class DebugInfoBase(private val window: HomeController) : DebugInfo() {
    open fun getDisplayInfo(): String = ""

    open fun getFlagsInfo(): String = ""

    override fun getText(): String {
        var o = "client=${window.clientItem}, mode=${window.getMode()}"
        o += ", preloadFinished=${window.isPreloadFinished()}, paused=${window.isAppPaused()}\n"
        o += "flags:${getFlagsInfo()}\n"
        o += getDisplayInfo()
        return o
    }
}
