package app.landscape.effects

import landscape.LandscapePart
import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayContainer

/**
 * The root of a landscape's scene parts: bound to a landscape, it holds the scene layer [index]
 * of its host's display (made when the scene has none there), in which its parts find their sprites.
 */
class RootPart : LandscapePart() {
    private var index = 0

    fun bindLandscape(landscape: LandscapeView, index: Int) {
        this.landscape = landscape
        this.index = index
    }

    override fun attachDobByPath() {
        val host = requireParent().getContainer()
        sprite = host.children.getOrNull(index) as? DisplayContainer
            ?: DisplayContainer().also { host.addChildAt(it, index.coerceIn(0, host.children.size)) }
    }
}
