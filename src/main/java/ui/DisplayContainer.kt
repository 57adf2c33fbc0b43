package ui

import layouts.Layout
import rs.lib.mp.pixi.LayoutContainer

/** A container whose children are placed by its [layout]. */
open class DisplayContainer(private val layout: Layout) : LayoutContainer() {
    override fun doLayout() {
        layout.apply(this)
    }
}
