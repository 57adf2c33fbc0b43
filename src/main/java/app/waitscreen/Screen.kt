package app.waitscreen

import scene.CachedLayoutObject

/**
 * A screen of the stage UI; [taskHolder] holds the task it is busy with, which the overlays laid
 * over it show.
 */
open class Screen : CachedLayoutObject() {
    val taskHolder = TaskHolder()
}
