package skyview

import app.thunder.ColorTransformHelper
import app.ui.SizedDisplayObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import teltebex.SkyModel

/**
 * A part of the sky view (sun, moon, stars, planes...): a box that follows the sky model's
 * changes while it is on stage, and hears of play, enabled and visibility changes. Laying it out
 * (after invalidate, before the next frame) runs layoutSun and onUpdate; the model-change hooks
 * (doModelChange, onModelChanged, onSkyModelChanged) get each change of the model.
 */
open class SkyPart(val sky: Sky) : SizedDisplayObject() {
    val model: SkyModel
        get() = sky.model

    @get:JvmName("context_")
    val context: ColorTransformHelper
        get() = sky.context

    private var listening = false

    private val modelListener = EventListener<DeltaEvent> { e -> fireModelChange(e) }

    fun getContext(): ColorTransformHelper = sky.context

    fun getSkyModel(): SkyModel = sky.model

    internal fun firePlay(value: Boolean) = setPlay(value)

    private fun fireModelChange(e: DeltaEvent) {
        doModelChange(e)
        onModelChanged(e)
        onSkyModelChanged(e)
    }

    override fun doStageAdded() {
        if (!listening) {
            listening = true
            model.onChange.add(modelListener)
        }
        doStageChange(true)
        if (isVisible) onVisibilityChanged(true)
        if (sky.isPlay()) firePlay(true)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        firePlay(false)
        doStageChange(false)
        if (listening) {
            listening = false
            model.onChange.remove(modelListener)
        }
        super.doStageRemoved()
    }

    override fun setVisible(value: Boolean) {
        if (isVisible == value) return
        super.setVisible(value)
        if (stage != null) onVisibilityChanged(value)
    }

    override fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        super.setEnabled(value)
        onEnabledChanged(value)
    }

    override fun doLayout() {
        layoutSun()
        onUpdate()
    }

    /** Gives each sky part among the children this part's size. */
    protected fun applyLayout() {
        for (child in children) {
            if (child is SkyPart) child.setSize(width, height)
        }
    }

    override fun doDispose() {
        if (listening) {
            listening = false
            model.onChange.remove(modelListener)
        }
        super.doDispose()
    }

    protected open fun doModelChange(event: DeltaEvent) {}
    protected open fun onModelChanged(e: DeltaEvent) {}
    protected open fun onSkyModelChanged(value: DeltaEvent) {}
    protected open fun onEnabledChanged(value: Boolean) {}
    protected open fun onVisibilityChanged(value: Boolean) {}
    protected open fun doStageChange(have: Boolean) {}
    /** Lays out the part's own content for its size; applyLayout sizes the child parts. */
    protected open fun layoutSun() {
        applyLayout()
    }
    /** Brings the part up to date with the model; runs on layout. */
    protected open fun onUpdate() {}
}
