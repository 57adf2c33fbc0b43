package welrivex

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.Task

/**
 * Loads the town's actors before the street starts: [loadTask] loads their pictures ([spriteTree])
 * and armatures; the street takes both over once this has finished.
 */
class PreloadTask(renderer: MpPixiRenderer) : Task() {
    val loadTask = TownActorsLoadTask(renderer)

    val spriteTree: SpriteTree
        get() = loadTask.spriteTree

    init {
        name = "Town actors preload"
    }

    override fun doInit() {
        add(loadTask)
    }
}
