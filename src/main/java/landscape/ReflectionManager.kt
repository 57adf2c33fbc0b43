package landscape

import rs.lib.mp.pixi.DisplayObject

/**
 * The things mirrored in a landscape's water: each [Reflection] names a display object and how
 * opaque its mirror image is; the water's renderer draws them upside down at the waterline.
 */
class ReflectionManager {
    class Reflection(val source: DisplayObject) {
        private var opacity = 1f

        fun getOpacity(): Float = opacity

        fun setOpacity(value: Float) {
            opacity = value.coerceIn(0f, 1f)
        }
    }

    private val list = ArrayList<Reflection>()

    val reflections: List<Reflection>
        get() = list

    fun addReflection(r: Reflection) {
        if (!list.contains(r)) list.add(r)
    }

    fun removeReflection(r: Reflection) {
        list.remove(r)
    }
}
