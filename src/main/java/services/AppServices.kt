package services

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage

/**
 * The program's stage on a GL surface: the root of the scene the surface's renderer draws.
 */
open class AppServices(renderer: MpPixiRenderer) : PixiStage(renderer)
