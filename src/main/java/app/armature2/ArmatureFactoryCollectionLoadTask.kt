/*
 * Runs the skeleton sources, and an atlas load when a renderer is set, as subtasks of one group,
 * then turns them into an ArmatureFactoryCache. addSkeletons must run before the group starts,
 * because doInit registers the sources as subtasks. On success, doFinish builds skeleton data for
 * each source and publishes the cache; result throws until then.
 */
package app.armature2

import builder.SkeletonDataBuilder
import fbformat.FbArmatureSource
import fbformat.FbArmatureLoader
import core.Clock
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import text.StringUtil
import platform.ResourcePath as AssetLocation
import dragonbones.MpFbArmature

/**
 * Loads a collection of skeleton files and their shared sprite atlas
 */
class ArmatureFactoryCollectionLoadTask(basePath: String) : TaskGroup() {
    companion object {

    }

    private lateinit var _result: ArmatureFactoryCache

    /** The loaded armature factories (once the task finished). */
    val result: ArmatureFactoryCache
        @JvmName("resultValue") get() = _result
    private var renderer: MpPixiRenderer? = null
    private var atlasName: String? = null
    private var atlasLoadTask: SpriteTreeDiskLoadTask? = null
    private var startTime = 0L
    private var skeletonFiles = ArrayList<FbArmatureSource>()
    private val basePath = basePath + "/"

    init {
        setName("ArmatureFactoryCollectionLoadTask(), basePath=" + basePath)
    }

    override fun doFinish(e: TaskEvent) {
        // A failed run leaves result unset.
        if (isSuccess == false) return

        // Without a renderer no atlas task exists, so the cache gets a null sprite tree and its
        // factories cannot be created.
        val spriteTree = atlasLoadTask?.let { checkNotNull(it.spriteTree) }
        val factoryCache = ArmatureFactoryCache(spriteTree)
        for (source in skeletonFiles) {
            val name = checkNotNull(source.name)
            val armatureSource = source.getArmatureSource()
            val skeletonData = SkeletonDataBuilder.build(armatureSource as MpFbArmature)
            // The scale passed to addSkeletons is read back here as extra_scale, and is null if
            // absent.
            skeletonData.extraScale = source.getData().getFloatOrNull("extra_scale")
            factoryCache.putData(name, skeletonData)
            // Each source is removed from the group once its data is built.
            remove(source)
        }
        setResult(factoryCache)
    }

    override fun doInit() {
        val renderer = this.renderer
        if (renderer != null) {
            val loadTask = SpriteTreeDiskLoadTask(renderer, this.basePath + this.atlasName, 4)
            add(loadTask)
            atlasLoadTask = loadTask
        }
        for (o in skeletonFiles) {
            add(o)
        }
    }

    override fun doStart() {
        super.doStart()
        startTime = Clock.now()
    }

    fun addSkeletons(skeletonPaths: Array<String>, scale: Float) {
        for (i in skeletonPaths.indices) {
            var path = this.basePath
            var s = skeletonPaths[i]
            var slashIndex = StringUtil.lastIndexOf(s, "/")
            if (slashIndex != -1) {
                slashIndex++
                val fileName = s.substring(slashIndex)
                path = s.substring(0, slashIndex)
                s = fileName
            }
            val source = FbArmatureLoader.load(AssetLocation("assets://" + path + s + ".bin"), "FbArmature")
            source.name = s
            source.setParam("extra_scale", scale)
            this.skeletonFiles.add(source)
        }
    }

    fun getResult(): ArmatureFactoryCache {
        return this._result
    }

    fun setResult(result: ArmatureFactoryCache) {
        this._result = result
    }
}
