package app.forecast.ui

import rs.lib.mp.pixi.DisplayObject

/**
 * One part of the classic inspector: attached, it takes the inspector's font (updateFont), colours
 * and data, and its view joins the inspector.
 */
abstract class InspectorPart {
    lateinit var inspector: ClassicInspectorView
        private set

    fun attach(inspector: ClassicInspectorView) {
        this.inspector = inspector
        updateFont()
        updateColors()
        updateData()
        inspector.addChild(getView())
    }

    abstract fun updateFont()

    abstract fun updateColors()

    abstract fun updateData()

    abstract fun getView(): DisplayObject
}
