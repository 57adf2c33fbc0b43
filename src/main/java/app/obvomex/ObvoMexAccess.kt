package app.obvomex

import landscape.LandscapeView3
import rs.lib.mp.pixi.Rect2

// Values of the landscape as the dog reads them.

/** The part of the screen the landscape is shown in: its bounds, in stage pixels. */
internal class Viewport(val bounds: Rect2)

internal fun LandscapeView3.getViewport(): Viewport =
    Viewport(Rect2(0f, 0f, landscape.getViewWidth().toFloat(), landscape.getViewHeight().toFloat()))
