package doors

import color.ColorTransforms
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * A door of [room]: attached to the house's display tree, it follows the landscape's light while
 * attached ([colorTransform] for its parts, [glowColorTransform] for its lit glass) and may be
 * disabled (e.g. while the landscape is paused) and disposed.
 */
abstract class DoorBase(protected val room: WindowAnimation) {
    private var disposed = false
    private var attachedToRoom = false
    private var enabled = true

    /** Colours of the door's parts in the light of the moment. */
    protected val colorTransform: FloatArray = ColorTransforms.create()

    /** Colours of the door's lit glass: self-lit, as a light source. */
    protected val glowColorTransform: FloatArray = ColorTransforms.create()

    private val contextListener = EventListener<Event?> { updateColors() }

    fun isDisposed(): Boolean = disposed

    fun attach() {
        if (attachedToRoom || disposed) return
        attachedToRoom = true
        onAttach()
        room.landscape().context.onChange.add(contextListener)
        updateColors()
    }

    fun detach() {
        if (!attachedToRoom) return
        attachedToRoom = false
        room.landscape().context.onChange.remove(contextListener)
        onDetach()
    }

    fun dispose() {
        if (disposed) return
        detach()
        disposed = true
        onDispose()
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        onEnabledChanged(value)
    }

    /** Recomputes the colour transforms for the light of the moment and applies them. */
    fun updateColors() {
        // a door stands at its house's distance, in its haze
        val house = room.landscape()
        house.context.computeColorTransform(colorTransform, house.appliedPseudoZ)
        house.context.computeColorTransform(glowColorTransform, house.appliedPseudoZ, "light")
        applyColorTransforms()
    }

    protected abstract fun onAttach()

    protected abstract fun onDetach()

    protected open fun onDispose() {
    }

    protected abstract fun onEnabledChanged(value: Boolean)

    protected abstract fun applyColorTransforms()
}
