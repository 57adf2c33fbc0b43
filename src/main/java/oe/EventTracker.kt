package oe

import app.thunder.ColorTransformHelper
import core.Logger

/** Writes the window's scene events to the debug log. */
object EventTracker {
    /** The landscape's colour transform changed (a lightning flash, the night tint). */
    @JvmStatic
    fun track(helper: ColorTransformHelper) {
        Logger.debug("EventTracker", "color transform, $helper")
    }
}
