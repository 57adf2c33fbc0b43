package rs.lib.mp.pixi

/**
 * A container with a size of its own that lays out its children in doLayout. Changing the size
 * marks the layout invalid; validate runs doLayout once, and the container validates itself before
 * each frame and when it comes onto the stage.
 */
open class LayoutContainer : DisplayContainer(), SizedObject {
    private var explicitWidth = 0f
    private var explicitHeight = 0f

    var isValidationNeeded = true
        private set

    override var width: Float
        get() = explicitWidth
        set(value) {
            setSize(value, explicitHeight)
        }

    override var height: Float
        get() = explicitHeight
        set(value) {
            setSize(explicitWidth, value)
        }

    override fun setSize(w: Float, h: Float) {
        if (explicitWidth == w && explicitHeight == h) return
        explicitWidth = w
        explicitHeight = h
        invalidate()
    }

    fun invalidate() {
        isValidationNeeded = true
    }

    fun validate() {
        if (!isValidationNeeded) return
        isValidationNeeded = false
        doLayout()
    }

    /**
     * Places the children for the current width and height.
     */
    protected open fun doLayout() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        validate()
    }

    override fun updateTransform() {
        validate()
        super.updateTransform()
    }
}
