/*
 * Builds tweens that animate the alpha, x or y of a DisplayObject. Each one wraps an anonymous
 * PropertyAccessor whose get and set cast the untyped target to DisplayObject. The alpha tween is
 * a plain Tween, while x and y use FloatTween.
 */
package app.tween

import animation.interpolation.FloatTween
import animation.PropertyAccessor
import animation.Tween
import rs.lib.mp.pixi.DisplayObject

object TweenFactory {
    @JvmStatic
    fun alphaProperty(dob: DisplayObject): Tween {
        // set accepts any Number and stores it as a Float, so Int or Double tween values work. A
        // non-numeric value fails the cast.
        val accessor = object : PropertyAccessor("alpha") {
            fun readAlpha(ob: DisplayObject) = ob.alpha
            fun writeAlpha(ob: DisplayObject, v: Float) { ob.alpha = v }
            override fun get(ob: Any?): Any? = readAlpha(ob as DisplayObject)
            override fun set(ob: Any?, value: Any?) {
                writeAlpha(ob as DisplayObject, (value as Number).toFloat())
            }
        }
        return Tween.create<DisplayObject>(dob, accessor)
    }

    @JvmStatic
    fun xProperty(dob: DisplayObject): FloatTween {
        // The accessor is keyed "x". Reads return the object's x as a boxed value.
        val accessor = object : PropertyAccessor("x") {
            override fun get(ob: Any?): Any? = (ob as DisplayObject).x
            override fun set(ob: Any?, value: Any?) {
                (ob as DisplayObject).x = (value as Number).toFloat()
            }
        }
        return FloatTween.create<DisplayObject>(dob, accessor)
    }

    @JvmStatic
    fun yProperty(dob: DisplayObject): FloatTween {
        // Same as xProperty, but the accessor reads and writes y.
        val accessor = object : PropertyAccessor("y") {
            override fun get(ob: Any?): Any? = (ob as DisplayObject).y
            override fun set(ob: Any?, value: Any?) {
                (ob as DisplayObject).y = (value as Number).toFloat()
            }
        }
        return FloatTween.create<DisplayObject>(dob, accessor)
    }
}
