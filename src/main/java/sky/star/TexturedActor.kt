package sky.star

import rs.lib.mp.pixi.GlShape
import rs.lib.mp.pixi.MpTexture

/**
 * A GL actor that covers a sheet of [sheetWidth] by [sheetHeight] pixels with geometry textured
 * from one [texture] (e.g. a star sheet). The subclass builds its vertex data in [onUpdate], which
 * runs once after each [invalidate] (before the next frame, or when the actor comes on stage);
 * rows up to [filledHeight] already have their geometry, so a taller sheet only adds rows.
 */
abstract class TexturedActor(val texture: MpTexture) : GlShape() {
    protected var sheetWidth = 0
        private set
    protected var sheetHeight = 0
        private set

    /** Rows of the sheet that already have geometry. */
    protected var filledHeight = 0

    /** Amount of items per sheet cell; 1 is the normal fill. */
    var density = 1f
        set(value) {
            if (field == value) return
            field = value
            buffers.clear()
            invalidate()
        }

    var isPlay = false
        private set

    private var updateNeeded = true

    /** The geometry the actor holds: [clear] drops it (it is rebuilt on update), [release] frees its GL side. */
    protected val buffers = Buffers()

    inner class Buffers {
        fun clear() {
            clearBuffers()
            filledHeight = 0
        }

        fun release() {
            if (isGlInitialized) renderer.frameLoop.release(shader, true)
            shader = null
        }
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        invalidate()
    }

    /**
     * Gives the sheet its size; a new width starts the geometry over, a new height only adds the
     * rows not filled yet.
     */
    fun setSheetSize(width: Int, height: Int) {
        if (width == sheetWidth && height == sheetHeight) return
        if (width != sheetWidth) buffers.clear()
        sheetWidth = width
        sheetHeight = height
        invalidate()
    }

    /** Asks for an [onUpdate] before the next frame. */
    fun invalidate() {
        updateNeeded = true
    }

    /** Runs the pending [onUpdate], if any. */
    fun validate() {
        if (!updateNeeded) return
        updateNeeded = false
        onUpdate()
    }

    override fun updateTransform() {
        validate()
        super.updateTransform()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        validate()
    }

    /** Drops the geometry built so far. */
    protected open fun clearBuffers() {}

    /** Brings the geometry up to date with the sheet size, visibility and play state. */
    protected open fun onUpdate() {}
}
