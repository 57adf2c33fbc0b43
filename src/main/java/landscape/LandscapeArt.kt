package landscape

import f6.AtlasData
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoader
import rs.lib.mp.task.Task

/**
 * A landscape's art: the texture atlas [atlasPath] of the assets (.xml and .png), whose region "a/b/c"
 * is the picture c in the container b in a, in the container of the landscape view's horizon (which
 * the view fits to the screen).
 * Its preload makes that container, so the parts find their pictures by name as they attach; the
 * bigger pictures go first, under the smaller. A region's containerX, containerY place the container
 * that holds its picture in its parent.
 */
class LandscapeArt(private val atlasPath: String) : LandscapePart("art") {
    private var atlas: TextureAtlas? = null

    override fun createPreloadTask(): Task {
        val loader = TextureAtlasLoader(renderer, atlasPath)
        loader.onFinishCallbackFun = { if (loader.isSuccess) addArt(loader.atlas, loader.data!!) }
        return loader
    }

    private fun addArt(atlas: TextureAtlas, data: AtlasData) {
        this.atlas = atlas
        val regions = (0 until data.regionCount()).map { data.region(it) }.associateBy { it.name() }
        val root = DisplayContainer().also { it.name = "horizon" }
        for (name in atlas.findNamesWithPrefix("").sortedByDescending { atlas.getFrame(it)!!.let { f -> f.width * f.height } }) {
            val path = name.split('/')
            var c: DisplayContainer = root
            for (i in 0 until path.size - 1) {
                c = c.getChildByNameOrNull(path[i]) as? DisplayContainer
                    ?: DisplayContainer().also { it.name = path[i]; c.addChild(it) }
            }
            // a body is a Sprite (a container of its picture), as the sprite trees give it
            val picture = if (path.last() == "body") Sprite(atlas.requireSubTexture(name)) else atlas.createSprite(name)
            c.addChild(picture.also { it.name = path.last() })
            // the region may place the container that holds its picture
            regions[name]?.containerX()?.toFloatOrNull()?.let { c.x = it }
            regions[name]?.containerY()?.toFloatOrNull()?.let { c.y = it }
        }
        landscape.requireModel().horizon.setContainer(root)
    }

    override fun onDispose() {
        atlas?.dispose()
        atlas = null
    }
}
