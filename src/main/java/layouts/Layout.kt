package layouts

import rs.lib.mp.pixi.LayoutContainer

/** Places the children of a container and sizes the container to them. */
interface Layout {
    fun apply(container: LayoutContainer)
}
