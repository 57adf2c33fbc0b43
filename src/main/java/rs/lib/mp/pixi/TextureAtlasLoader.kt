package rs.lib.mp.pixi

import f6.AtlasData
import rs.lib.mp.RsError
import rs.lib.mp.file.TextFileReader
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Loads a texture atlas of the app's assets: the image [path].png into a texture of [renderer]
 * (with the texture [flags]) and its regions from [path].xml. [atlas] is there once the task has
 * finished with success.
 */
class TextureAtlasLoader(
    val renderer: MpPixiRenderer,
    val path: String,
    val flags: Int = 0,
) : Task() {
    private val imageTask = MpBitmapTextureLoadTask(renderer, "assets://$path.png")
    private var result: TextureAtlas? = null
    /** The atlas description read from [path].xml. */
    var data: AtlasData? = null
        private set

    /** The loaded atlas; throws before a successful finish. */
    val atlas: TextureAtlas
        get() = checkNotNull(result) { "TextureAtlasLoader, atlas not loaded, path=$path" }

    init {
        name = "TextureAtlasLoader, path=$path"
        imageTask.setFlags(flags)
    }

    override fun doInit() {
        add(imageTask)
    }

    override fun doRun() {
        val xml = TextFileReader.read("assets://$path.xml")
        if (xml == null) {
            errorFinish(RsError("loadError", "Can't load atlas description, path=$path.xml"))
            return
        }
        data = AtlasData.parse(xml)
    }

    override fun doFinish(e: TaskEvent) {
        val d = data ?: return
        if (error != null || isCancelled) return
        result = TextureAtlas(imageTask.getTexture(), d)
    }
}
