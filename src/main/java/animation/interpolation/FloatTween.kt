/*
 * A Tween subclass that keeps all of Tween's behaviour; its companion's create builds one for a
 * target of any type.
 */
package animation.interpolation

import animation.PropertyAccessor
import animation.Tween

/**
 * A tween of a Float property.
 */
class FloatTween(target: Any?, accessor: PropertyAccessor) : Tween(target, accessor) {
    companion object {
        @JvmStatic
        fun <T> create(target: T, accessor: PropertyAccessor): FloatTween = FloatTween(target, accessor)
    }
}
