package skeleton

/**
 * One slot of an armature: the place on bone [boneName] where a display is shown. Slots are
 * listed in drawing order.
 */
class SlotData(val name: String, val boneName: String, private val display: Display) {

    /**
     * What the slot shows: a sprite tree node (type "image", the default) or, with type
     * "armature", the armature of that name from the same skeleton.
     */
    class Display(private val name: String, private val type: String) {
        fun name(): String = name
        fun type(): String = type
    }

    fun display(): Display = display
}
