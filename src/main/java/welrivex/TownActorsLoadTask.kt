/*
 * A composite task that loads the town actors' sprite tree from disk and armature skeletons for
 * people, cats and dogs. doInit creates both child tasks. The getters are usable only after doInit
 * has run and the children have loaded. On successful finish, the armature factory is linked to
 * the loaded sprite tree.
 */
package welrivex

import app.armature2.ArmatureFactoryCache
import app.armature2.ArmatureFactoryCollectionLoadTask
import app.thunder.ColorTransformHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.BaseTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class TownActorsLoadTask(private val renderer: MpPixiRenderer): Task() {
    constructor(context: ColorTransformHelper) : this(context.renderer)

    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    /**
     * This getter reads a lateinit field, so accessing it before doInit throws.
     */
    val armatureFactory: ArmatureFactoryCache
        get() = armatureFactoryCollectionLoadTask.result
    /**
     * checkNotNull throws if the sprite tree was not loaded.
     */
    val spriteTree: SpriteTree
        get() = checkNotNull(spriteTreeLoadTask.spriteTree)

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)

        // Linking is skipped on failure, since either getter could then fail.
        if (!isSuccess()) return
        val armatureFactory = this.armatureFactory
        armatureFactory.setSpriteTree(spriteTree)
    }

    override fun doInit() {
        val loadSpriteTreeTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/town/actors", 2)
        add(loadSpriteTreeTask)
        spriteTreeLoadTask = loadSpriteTreeTask
        val loadArmaturesTask = ArmatureFactoryCollectionLoadTask("landscape/share/town" + "/man")
        // The second argument is given per skeleton group: people and dogs share one value, cats
        // use another.
        loadArmaturesTask.addSkeletons(arrayOf("gentleman", "woman", "boy", "girl"), 0.37333333f)
        loadArmaturesTask.addSkeletons(arrayOf("landscape/share/town" + "/animals" + "/cat"), 0.53333336f)
        loadArmaturesTask.addSkeletons(arrayOf("landscape/share/town" + "/animals" + "/dog"), 0.37333333f)
        this.add(loadArmaturesTask)
        // The child is removed once finished, but the field still holds it, so the armatureFactory
        // getter can still read its result.
        loadArmaturesTask.onFinishCallback = object : BaseTask.TaskListener {
            override fun onFinish(event: TaskEvent) {
                removeChild(armatureFactoryCollectionLoadTask)
            }
        }
        // The callback reads this field only when it fires, after doInit has assigned it.
        armatureFactoryCollectionLoadTask = loadArmaturesTask
    }
}
